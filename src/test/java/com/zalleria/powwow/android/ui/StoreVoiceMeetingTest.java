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

	/** C9: the room joins the voice server; another participant's frames reach the viewer, which marks that participant as speaking. */
	@Test
	public void othersFramesReachViewerAndSpeakerIsMarked() throws Exception {
		String[] room = room("talk1@store.example");
		String peerEmail = "talk2@store.example";
		StubServer.addInvitation(room[0], room[2], StubServer.addUser(peerEmail, "Talker", "pw"));
		ViewerActivity viewer = enterRoom(room);
		VoiceCommunicationManager voice = ReflectionHelpers.getField(viewer, "voiceManager");
		waitFor("voice joined", voice::isJoind);

		VoiceClient peer = new VoiceClient(peerEmail, room[0], new VoiceClient.StreamListener() {
			public void onStream(String id, String data) {
			}

			public void onJoin() {
			}
		});
		peer.connect(new Handler(Looper.getMainLooper()), StubServer.HOST, String.valueOf(StubServer.VOICE_PORT), "http");
		waitFor("peer joined", () -> peer.isJoined);
		peer.sendStream(Base64.encodeToString(new byte[] { (byte) 0xF8, 1, 2, 3, 4, 5 }, Base64.NO_WRAP));
		waitFor("frame at the viewer", () -> viewer.smoothedLevel != 0);
		waitFor("speaker marked", () -> peerEmail.equals(viewer.currentSpeakerId));
		assertEquals(viewer.getString(com.zalleria.powwow.android.R.string.someone_is_using_mic, "Talker"),
				((android.widget.TextView) viewer.findViewById(com.zalleria.powwow.android.R.id.message_text)).getText().toString());
		peer.disConnect();
	}

	/** C9: a voice option changed in the voice options reaches the voice manager when they close (the group's bitrate kept), and the listener restarts with it. */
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
}
