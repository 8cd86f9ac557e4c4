package com.zalleria.powwow.android.ui;

import static org.junit.Assert.assertEquals;

import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import com.zalleria.powwow.android.voice.VoiceClient;
import com.zalleria.powwow.android.voice.VoiceCommunicationManager;
import com.zalleria.stubserver.StubServer;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

public class StoreVoiceMeetingTest extends StoreAppTest {

	/** A device stand-in for the AAC codecs: a codec that passes its input on. */
	static final org.robolectric.shadows.ShadowMediaCodec.CodecConfig PASS_ON =
			new org.robolectric.shadows.ShadowMediaCodec.CodecConfig(1 << 15, 1 << 15, (in, out) -> out.put(in));

	/** The room joins the voice server; another participant's frames reach the viewer's audio output, and the viewer marks that participant as speaking. */
	@Test
	public void othersFramesReachViewerAndSpeakerIsMarked() throws Exception {
		String[] room = room("talk1@store.example");
		String peerEmail = "talk2@store.example";
		StubServer.addInvitation(room[0], room[2], StubServer.addUser(peerEmail, "Talker", "pw"));
		ViewerActivity viewer = enterRoom(room);
		VoiceCommunicationManager voice = ReflectionHelpers.getField(viewer, "voiceManager");
		waitFor("voice joined", voice::isJoind);
		// Device stand-ins: a decoder that passes its input on, and the speaker's output kept.
		org.robolectric.shadows.ShadowMediaCodec.addDecoder("audio/mp4a-latm", PASS_ON);
		java.io.ByteArrayOutputStream played = new java.io.ByteArrayOutputStream();
		org.robolectric.shadows.ShadowAudioTrack.addAudioDataListener((track, data, format) -> played.write(data, 0, data.length));
		viewer.findViewById(com.zalleria.powwow.android.R.id.btnSoundMini).performClick();
		waitFor("listening", voice::isSpakerOn);

		VoiceClient peer = voicePeer(peerEmail, room[0], new java.util.ArrayList<>());
		byte[] frame = { (byte) 0xF8, 1, 2, 3, 4, 5 };
		peer.sendStream(Base64.encodeToString(frame, Base64.NO_WRAP));
		waitFor("frame played at the viewer", () -> java.util.Arrays.equals(frame, played.toByteArray()));
		waitFor("speaker marked", () -> peerEmail.equals(viewer.currentSpeakerId));
		assertEquals(viewer.getString(com.zalleria.powwow.android.R.string.someone_is_using_mic, "Talker"),
				((android.widget.TextView) viewer.findViewById(com.zalleria.powwow.android.R.id.message_text)).getText().toString());
		peer.disConnect();
	}

	/** A voice option changed in the voice options reaches the voice manager when they close (the group's bitrate kept), and the listener restarts with it. */
	@Test
	public void voiceOptionsReachVoiceManager() throws Exception {
		String[] room = room("options1@store.example");
		ViewerActivity viewer = enterRoom(room);
		VoiceCommunicationManager voice = ReflectionHelpers.getField(viewer, "voiceManager");
		waitFor("voice joined", voice::isJoind);
		viewer.findViewById(com.zalleria.powwow.android.R.id.btnSoundMini).performClick();
		waitFor("listening", voice::isSpakerOn);

		viewer.findViewById(com.zalleria.powwow.android.R.id.btnVoiceChatMic).performClick();
		android.view.View noise = viewer.findViewById(com.zalleria.powwow.android.R.id.chkUseNoiseCancelling);
		ViewerActivityTest.await("voice options", () -> org.robolectric.Shadows.shadowOf(noise).getOnClickListener() != null);
		noise.performClick();
		Object listener = ReflectionHelpers.getField(voice, "primaryPlayer");
		android.view.View popover = noise;
		while (!(popover instanceof com.zalleria.powwow.android.ui.widget.PopoverViewGray))
			popover = (android.view.View) popover.getParent();
		ViewerActivityTest.touch(popover, android.view.MotionEvent.ACTION_DOWN, 5000, 5000); // outside the options: they close
		assertEquals(android.media.MediaRecorder.AudioSource.VOICE_COMMUNICATION, (int) ReflectionHelpers.getField(voice, "audioSource"));
		assertEquals(com.zalleria.powwow.android.util.Utils.mApps.getDefaultsBitrate(), (int) ReflectionHelpers.getField(voice, "bitrate")); // the group's bitrate stays
		org.junit.Assert.assertNotSame(listener, ReflectionHelpers.getField(voice, "primaryPlayer"));
	}

	/** Voice that the user turned off stays off when the viewer is left and shown again. */
	@Test
	public void voiceTurnedOffStaysOffOnReturn() throws Exception {
		ViewerActivity viewer = enterRoom(room("off1@store.example"));
		VoiceCommunicationManager voice = ReflectionHelpers.getField(viewer, "voiceManager");
		waitFor("voice joined", voice::isJoind);
		viewer.toggleVoice(false);
		controller(viewer).pause().stop().restart().resume();
		org.junit.Assert.assertFalse(voice.isOn());
	}

	/** Another participant's voice client, joined to the room's voice; the frames it hears ({id, data}) go to heard. */
	static VoiceClient voicePeer(String email, String roomId, java.util.List<String[]> heard) {
		VoiceClient peer = new VoiceClient(email, roomId, new VoiceClient.StreamListener() {
			public void onStream(String id, String data) {
				heard.add(new String[] { id, data });
			}

			public void onJoin() {
			}
		});
		peer.connect(new Handler(Looper.getMainLooper()), StubServer.HOST, String.valueOf(StubServer.VOICE_PORT), "http");
		waitFor("peer joined", () -> peer.isJoined);
		return peer;
	}

	/** Keeps the speakers the voice server names (its user:speaker events, posted by each VoiceClient). */
	public static class Speakers {
		final java.util.Set<String> ids = java.util.concurrent.ConcurrentHashMap.newKeySet();

		public void onEvent(VoiceClient.OnSpeakerEvent e) {
			ids.addAll(e.ids.keySet());
		}
	}

	/** The viewer's user taps the mic: its microphone's sound, encoded, reaches another participant, named as the viewer's user. */
	@Test
	public void viewerTalksAndPeerHearsIt() throws Exception {
		// Device stand-ins: a microphone that hears a steady level of 1000 (in real time, 44.1 kHz 16-bit mono), and an AAC encoder that passes its input on.
		org.robolectric.shadows.ShadowAudioRecord.setSource(new org.robolectric.shadows.ShadowAudioRecord.AudioRecordSource() {
			public int readInDirectBuffer(java.nio.ByteBuffer buffer, int size, boolean blocking) {
				for (int i = 0; i < size / 2; i++)
					buffer.order(java.nio.ByteOrder.LITTLE_ENDIAN).putShort(i * 2, (short) 1000);
				try {
					Thread.sleep(size / 2 * 1000L / 44100);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
				return size;
			}
		});
		org.robolectric.shadows.ShadowMediaCodec.addEncoder("audio/mp4a-latm", PASS_ON);
		String[] room = room("mic1@store.example");
		String peerEmail = "mic2@store.example";
		StubServer.addInvitation(room[0], room[2], StubServer.addUser(peerEmail, "Listener", "pw"));
		ViewerActivity viewer = enterRoom(room);
		VoiceCommunicationManager voice = ReflectionHelpers.getField(viewer, "voiceManager");
		waitFor("voice joined", voice::isJoind);
		java.util.List<String[]> heard = java.util.Collections.synchronizedList(new java.util.ArrayList<>());
		VoiceClient peer = voicePeer(peerEmail, room[0], heard);
		Speakers speakers = new Speakers();
		de.greenrobot.event.EventBus.getDefault().register(speakers);

		android.view.View mic = viewer.findViewById(com.zalleria.powwow.android.R.id.btnMicMini);
		ViewerActivityTest.touch(mic, android.view.MotionEvent.ACTION_DOWN, 1, 1);
		ViewerActivityTest.touch(mic, android.view.MotionEvent.ACTION_UP, 1, 1);
		waitFor("talking", voice::isMicOn);
		waitFor("frames at the peer", () -> !heard.isEmpty());
		String[] frame = heard.get(0);
		assertEquals(room[1], frame[0]);
		byte[] sound = Base64.decode(frame[1], Base64.NO_WRAP);
		assertEquals(1000, java.nio.ByteBuffer.wrap(sound).order(java.nio.ByteOrder.LITTLE_ENDIAN).getShort());
		waitFor("the viewer's user named speaker", () -> speakers.ids.contains(room[1]));
		de.greenrobot.event.EventBus.getDefault().unregister(speakers);
		ViewerActivityTest.touch(mic, android.view.MotionEvent.ACTION_DOWN, 1, 1); // tap again: the mic goes off
		ViewerActivityTest.touch(mic, android.view.MotionEvent.ACTION_UP, 1, 1);
		waitFor("mic off", () -> !voice.isMicOn());
		peer.disConnect();
	}
}
