package com.zalleria.powwow.android.voice;

import android.os.Handler;

import com.zalleria.android.wenote.client.model.ServerInfo;

public class NetworkStream {

	private VoiceClient client;
	private String roomName;
	
	/**
	 * The client is created once. Later calls reconnect to the new server but keep the first
	 * userKey and roomName. The roomName field always takes the latest roomName.
	 */
	public void connect(Handler handler, String userKey, String roomName, VoiceClient.StreamListener streamListener, ServerInfo serverinfo) {
		if(client == null) {
			client = new VoiceClient(userKey, roomName, streamListener);
		}
		client.connect(handler, serverinfo.svrip, serverinfo.portno, serverinfo.protocol);
		this.roomName = roomName;
	}
	
	public void play(Handler handler) {
		
	}
	
	public void sendStream(String audioData) {
		if(client != null) {
			client.sendStream(audioData);
		}
		
	}
	
	public void enter() {
		if(client != null) {
			client.joinToRoom(roomName);
		}
	}
	
	public void leave() {
		if(client != null) {
			client.leave();
		}
	}	
	
	/**
	 * Needs a prior connect; client must be non-null here.
	 */
	public void destory() {
		client.disConnect();
		client = null;
	}
	
	public boolean isJoind() {
		if(client == null) return false;
		return client.isJoined;
	}

}
