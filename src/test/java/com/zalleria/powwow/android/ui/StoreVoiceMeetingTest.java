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
}
