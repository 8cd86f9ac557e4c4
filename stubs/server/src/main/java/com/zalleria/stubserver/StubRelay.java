/*
 * Stand-in for the company's room server and voice server: two socket.io 0.9 relays (netty-socketio
 * 1.6.5), written from RoomClientAsyncSocketIO and voice/VoiceClient. Room relay events: adduser,
 * sendmsg, voice:speaker, newuser, leaveuser. Voice relay events: user:key, user:join, user:stream,
 * user:leave, user:speaker. Started and stopped by StubServer.
 */
package com.zalleria.stubserver;

import com.corundumstudio.socketio.AckRequest;
import com.corundumstudio.socketio.Configuration;
import com.corundumstudio.socketio.MultiTypeArgs;
import com.corundumstudio.socketio.SocketIOChannelInitializer;
import com.corundumstudio.socketio.SocketIOClient;
import com.corundumstudio.socketio.SocketIOServer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import io.netty.channel.Channel;
import io.netty.channel.ChannelDuplexHandler;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelPromise;
import io.netty.handler.codec.http.HttpHeaders;
import io.netty.handler.codec.http.HttpRequest;
import io.netty.handler.codec.http.HttpResponse;
import io.netty.handler.codec.http.LastHttpContent;
import io.netty.handler.codec.http.websocketx.WebSocketFrame;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

class StubRelay {
	/** One room member: the adduser arguments. */
	static class Member { String userid, roomid, username, userno, rank; }

	private SocketIOServer room, voice;
	private ScheduledExecutorService timer;
	private final Map<SocketIOClient, Member> members = new HashMap<>();
	private final Map<String, Set<SocketIOClient>> roomClients = new HashMap<>();
	private final Map<SocketIOClient, String> voiceKeys = new HashMap<>(), voiceRooms = new HashMap<>();
	private final Map<String, Map<String, Long>> speakers = new HashMap<>(); // voice room -> key -> last stream

	/**
	 * The app's socket.io client (androidasync) sends the websocket upgrade on the kept-alive
	 * connection of the handshake, which netty-socketio 1.6.5 never answers; so the handshake
	 * reply says "Connection: close" and the connection is closed after it. netty-socketio writes
	 * that reply before it keeps the session as authorized, and a quick upgrade found the session
	 * unknown and was closed after its 101; so the reply goes out once that handler is done. Its
	 * websocket at times misses a frame that comes right with the 101 reply, so the first (the
	 * connect packet) waits a moment.
	 */
	static class HandshakeClose extends ChannelDuplexHandler {
		private boolean handshake, framed;

		@Override
		public void channelRead(ChannelHandlerContext ctx, Object msg) throws Exception {
			if (msg instanceof HttpRequest) handshake = ((HttpRequest) msg).getUri().replaceAll("\\?.*", "").matches("/socket\\.io/1/?");
			super.channelRead(ctx, msg);
		}

		@Override
		public void write(ChannelHandlerContext ctx, Object msg, ChannelPromise promise) throws Exception {
			if (handshake && msg instanceof HttpResponse) HttpHeaders.setHeader((HttpResponse) msg, HttpHeaders.Names.CONNECTION, HttpHeaders.Values.CLOSE);
			if (handshake && msg instanceof LastHttpContent) promise.addListener(ChannelFutureListener.CLOSE);
			if (handshake) {
				ctx.executor().execute(() -> ctx.writeAndFlush(msg, promise));
				return;
			}
			if (!framed && msg instanceof WebSocketFrame) {
				framed = true;
				ctx.executor().schedule(() -> ctx.writeAndFlush(msg, promise), 100, TimeUnit.MILLISECONDS);
				return;
			}
			super.write(ctx, msg, promise);
		}
	}

	private static SocketIOServer server(String host, int port) {
		SocketIOServer s = new SocketIOServer(config(host, port));
		s.setPipelineFactory(new SocketIOChannelInitializer() {
			@Override
			protected void initChannel(Channel ch) throws Exception {
				super.initChannel(ch);
				ch.pipeline().addAfter(HTTP_ENCODER, "handshakeClose", new HandshakeClose());
			}
		});
		return s;
	}

	private static Configuration config(String host, int port) {
		Configuration c = new Configuration();
		c.setHostname(host);
		c.setPort(port);
		c.setMaxFramePayloadLength(1 << 20);
		c.setMaxHttpContentLength(1 << 20);
		c.getSocketConfig().setReuseAddress(true);
		return c;
	}

	StubRelay start(String host, int roomPort, int voicePort) {
		room = server(host, roomPort);
		room.addMultiTypeEventListener("adduser", this::addUser, String.class, String.class, String.class, String.class, String.class, String.class);
		room.addEventListener("sendmsg", String.class, this::sendMsg);
		room.addEventListener("voice:speaker", Boolean.class, this::speaker);
		room.addDisconnectListener(this::leaveRoom);
		room.start();

		voice = server(host, voicePort);
		voice.addEventListener("user:key", String.class, (c, key, ack) -> {
			synchronized (this) { voiceKeys.put(c, key); }
			ack.sendAckData(key);
		});
		voice.addEventListener("user:join", String.class, (c, name, ack) -> {
			synchronized (this) { leaveVoice(c); voiceRooms.put(c, name); }
			ack.sendAckData(name);
		});
		voice.addEventListener("user:stream", String.class, this::stream);
		voice.addEventListener("user:leave", Object.class, (c, data, ack) -> {
			String left;
			synchronized (this) { left = leaveVoice(c); }
			if (ack.isAckRequested()) ack.sendAckData();
			if (left != null) announce(left);
		});
		voice.addDisconnectListener(c -> {
			String left;
			synchronized (this) { left = leaveVoice(c); voiceKeys.remove(c); }
			if (left != null) announce(left);
		});
		voice.start();

		timer = Executors.newSingleThreadScheduledExecutor();
		timer.scheduleAtFixedRate(this::expireSpeakers, 300, 300, TimeUnit.MILLISECONDS);
		return this;
	}

	void stop() {
		timer.shutdownNow();
		room.stop();
		voice.stop();
	}

	private static String nz(Object o) { return o == null ? "" : o.toString(); }

	private synchronized List<SocketIOClient> others(SocketIOClient c, String roomid) {
		List<SocketIOClient> l = new ArrayList<>(roomClients.getOrDefault(roomid, Collections.emptySet()));
		l.remove(c);
		return l;
	}

	// ------------------------------------------------------------------ room relay

	/** adduser [userid, roomid, roomname, username, userno, deviceid]. */
	private void addUser(SocketIOClient c, MultiTypeArgs a, AckRequest ack) {
		Member m = new Member();
		m.userid = nz(a.get(0)); m.roomid = nz(a.get(1)); m.username = nz(a.get(3)); m.userno = nz(a.get(4));
		m.rank = m.userno.equals(nz(a.get(5))) ? "1" : "0";   // a guest's userno is its device id
		List<SocketIOClient> all;
		List<Member> present = new ArrayList<>();
		synchronized (this) {
			leaveRoom(c);
			for (SocketIOClient o : roomClients.getOrDefault(m.roomid, Collections.emptySet())) present.add(members.get(o));
			members.put(c, m);
			roomClients.computeIfAbsent(m.roomid, k -> new LinkedHashSet<>()).add(c);
			all = new ArrayList<>(roomClients.get(m.roomid));
		}
		StubServer.roomPresence(m.roomid, m.userno, m.userid, m.username, m.rank.equals("1"), true);
		for (Member p : present) c.sendEvent("newuser", p.userid, p.username, p.userno, p.rank);
		for (SocketIOClient o : all) o.sendEvent("newuser", m.userid, m.username, m.userno, m.rank);
	}

	/**
	 * sendmsg [packet JSON string] goes to the other members as sendmsg [userno, packet]. A chat
	 * packet also comes back to its sender (that is how the sender sees it delivered), and a chat
	 * with "to" (a whisper) reaches only that userno. Authtype and masterchange packets come back
	 * too: the sender keeps the room's new auth type and its writer only from them (PDFReaderView).
	 * The room keeps the title, password and chat option of an updateroominfo packet.
	 */
	private void sendMsg(SocketIOClient c, String packet, AckRequest ack) {
		Member m;
		synchronized (this) { m = members.get(c); }
		if (m == null || packet == null) return;
		String cmd = "", to = "";
		try {
			JsonObject j = JsonParser.parseString(packet).getAsJsonObject();
			JsonElement k = j.has("cmd") ? j.get("cmd") : j.get("from");
			cmd = k == null ? "" : k.getAsString().toLowerCase();
			to = j.has("to") ? j.get("to").getAsString() : "";
			if (cmd.equals("updateroominfo")) StubServer.roomInfo(m.roomid, j.get("title").getAsString(), j.get("passwd").getAsString(), j.get("chatopt").getAsString());
		} catch (Exception e) {
			// not JSON: relayed as it is
		}
		boolean chat = cmd.equals("chat");
		List<SocketIOClient> targets = others(c, m.roomid);
		if (chat || cmd.equals("authtype") || cmd.equals("masterchange")) targets.add(c);
		for (SocketIOClient o : targets) {
			Member om;
			synchronized (this) { om = members.get(o); }
			if (chat && !to.isEmpty() && o != c && (om == null || !to.equals(om.userno))) continue;
			o.sendEvent("sendmsg", m.userno, packet);
		}
	}

	/** voice:speaker [on] -> voice:speaker [on, userno] to the other members. */
	private void speaker(SocketIOClient c, Boolean on, AckRequest ack) {
		Member m;
		synchronized (this) { m = members.get(c); }
		if (ack.isAckRequested()) ack.sendAckData(on);
		if (m == null) return;
		for (SocketIOClient o : others(c, m.roomid)) o.sendEvent("voice:speaker", on != null && on, m.userno);
	}

	private void leaveRoom(SocketIOClient c) {
		Member m;
		List<SocketIOClient> rest;
		synchronized (this) {
			m = members.remove(c);
			if (m == null) return;
			Set<SocketIOClient> set = roomClients.get(m.roomid);
			set.remove(c);
			if (set.isEmpty()) roomClients.remove(m.roomid);
			rest = others(c, m.roomid);
		}
		StubServer.roomPresence(m.roomid, m.userno, m.userid, m.username, m.rank.equals("1"), false);
		for (SocketIOClient o : rest) o.sendEvent("leaveuser", m.userid, m.username, m.userno);
	}

	// ------------------------------------------------------------------ voice relay

	/** user:stream [base64 frame] -> user:stream [{id: key, data}] to the others in the voice room. */
	private void stream(SocketIOClient c, String data, AckRequest ack) {
		String key, name;
		List<SocketIOClient> targets = new ArrayList<>();
		boolean started;
		synchronized (this) {
			key = voiceKeys.get(c);
			name = voiceRooms.get(c);
			if (key == null || name == null) return;
			for (Map.Entry<SocketIOClient, String> e : voiceRooms.entrySet()) if (e.getValue().equals(name) && e.getKey() != c) targets.add(e.getKey());
			Map<String, Long> s = speakers.computeIfAbsent(name, k -> new LinkedHashMap<>());
			started = s.put(key, System.currentTimeMillis()) == null;
		}
		Map<String, Object> frame = new LinkedHashMap<>();
		frame.put("id", key);
		frame.put("data", data);
		for (SocketIOClient o : targets) o.sendEvent("user:stream", frame);
		if (started) announce(name);
	}

	/** user:speaker [{id: [keys now talking]}] to everyone in the voice room. */
	private void announce(String name) {
		List<SocketIOClient> targets = new ArrayList<>();
		Map<String, Object> ids = new LinkedHashMap<>();
		synchronized (this) {
			ids.put("id", new ArrayList<>(speakers.getOrDefault(name, Collections.emptyMap()).keySet()));
			for (Map.Entry<SocketIOClient, String> e : voiceRooms.entrySet()) if (e.getValue().equals(name)) targets.add(e.getKey());
		}
		for (SocketIOClient o : targets) o.sendEvent("user:speaker", ids);
	}

	private void expireSpeakers() {
		List<String> changed = new ArrayList<>();
		long now = System.currentTimeMillis();
		synchronized (this) {
			for (Map.Entry<String, Map<String, Long>> e : speakers.entrySet())
				if (e.getValue().values().removeIf(t -> now - t > 800)) changed.add(e.getKey());
			speakers.values().removeIf(Map::isEmpty);
		}
		for (String name : changed) announce(name);
	}

	/** Takes c out of its voice room; returns the room when c was talking there, so the others hear of it. */
	private String leaveVoice(SocketIOClient c) {
		String name = voiceRooms.remove(c), key = voiceKeys.get(c);
		return name != null && key != null && speakers.containsKey(name) && speakers.get(name).remove(key) != null ? name : null;
	}
}
