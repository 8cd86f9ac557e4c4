/*
 * Keeps one Socket.IO connection that registers a key, joins a room, and then carries audio data
 * strings and speaker lists. connect and reConnect build the request in connectSocket. The library
 * then calls onConnectCompleted, which stores the socket, attaches the event handlers and emits
 * "user:key". The acknowledgement of that emit emits "user:join", and the join acknowledgement
 * (acknowledge on this object) sets isJoined and calls onJoin. The connecting flag stops connects
 * from overlapping. reconnectOnDisconnect, set by disConnect(true) or by a failed disconnect,
 * makes onDisconnect start a fresh connect. sendStream emits only after the join has been
 * acknowledged.
 */
package com.zalleria.powwow.android.voice;

import android.os.Handler;
import android.util.Log;

import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.async.future.SimpleFuture;
import com.koushikdutta.async.http.AsyncHttpClient;
import com.koushikdutta.async.http.socketio.Acknowledge;
import com.koushikdutta.async.http.socketio.ConnectCallback;
import com.koushikdutta.async.http.socketio.DisconnectCallback;
import com.koushikdutta.async.http.socketio.ErrorCallback;
import com.koushikdutta.async.http.socketio.EventCallback;
import com.koushikdutta.async.http.socketio.ReconnectCallback;
import com.koushikdutta.async.http.socketio.SocketIOClient;
import com.koushikdutta.async.http.socketio.SocketIORequest;

import de.greenrobot.event.EventBus;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as the Acknowledge for the "user:join" emit, and as the connect, disconnect and error
 * callback handed to the library.
 */
public class VoiceClient implements Acknowledge, ConnectCallback, DisconnectCallback, ErrorCallback {

	private SocketIOClient socketClient = null;
	private StreamListener streamListener;
    public Handler mHandler = null;
    /**
     * Read in onDisconnect to decide whether to reconnect; disConnect(boolean) sets it and
     * reConnect() clears it before connecting.
     */
    boolean reconnectOnDisconnect = false;
    /**
     * True from connectSocket until onConnectCompleted finishes or either callback reports a
     * failure; while it is true, connect and both reConnect overloads return without acting.
     */
    boolean connecting = false;
    boolean disconnectRequested = false;

    /**
     * Used by connectSocket and connectWithHandler until connect replaces host, port and protocol
     * with the caller's values.
     */
    private String key = "ibank";
    private String roomName = "ibank";
    private String host ="voice.server.example";
    private String port = "80";
    private String protocol = "http";
	public VoiceClient(String key, String roomName, StreamListener listener) {

		this.key = key;
		this.roomName = roomName;
		this.streamListener = listener;
	}

	/**
	 * With an existing client, this disconnects with the reconnect flag set, so onDisconnect calls
	 * reConnect(), and it only stores the handler. Without a client, it connects at once using the
	 * stored host, port and protocol.
	 */
	public void reConnect(Handler handler) {

        Log.d("VoiceClient", "reConnect(Handler handler) ");
        if (connecting) // 현재 상태가 접속 중(?) 이면 다시 접속하지 않는다.
            return;

        if (socketClient != null) {
            disConnect(true);
            mHandler = handler;  // 핸들러를 세팅해 놓는다.
        } else {
            connectWithHandler(handler);
        }
	}

	// disconnect 과 동시에 reconnect 하고자 할 때
	public void disConnect(boolean reconnect) {

        Log.d("VoiceClient", "disConnect : " + reconnect);

        try {
            if (isConnect() || socketClient != null) {
                reconnectOnDisconnect = reconnect;
                socketClient.disconnect();
            }
        } catch (NullPointerException e) {
            e.printStackTrace();
            socketClient = null;

            if (reconnect) {
                reConnect();
            }
        }

        disconnectRequested = true; // 사용자가 disconnect 한다는 표시를 위해
	}

	public void disConnect() {
        Log.d("VoiceClient", "disConnect");
        // Cleared first, so any stream event that arrives during teardown is dropped by the null
        // check in handleStream.
        streamListener = null;
		try {
			if (isConnect() || socketClient != null) {
				socketClient.disconnect();
			}
		} catch (NullPointerException e) {
			e.printStackTrace();
			socketClient = null;
		}
        mHandler = null;
	}

	/**
	 * Clearing the flag means one disconnect leads to at most one automatic reconnect. A new
	 * socket is built only when there is no client or the client reports that it is not connected.
	 */
	public void reConnect() {
        Log.d("VoiceClient", "reConnect");
        reconnectOnDisconnect = false;

        if (connecting)
            return;

        if (socketClient == null || (socketClient != null && !socketClient.isConnected())) {
            connectSocket();
        }
    }

	private void connectSocket() {
        String socket_address = String.format("%s://%s:%s", protocol, host, port);

        SocketIORequest socketIORequest = new SocketIORequest(socket_address);
        socketIORequest.setLogging("Socket.IO", Log.VERBOSE);
        socketIORequest.setTimeout(5000);

        // Set before the connect call is issued, so a callback that runs first can clear it.
        connecting = true;

        // VoiceClient.this is the ConnectCallback, so the socket arrives in onConnectCompleted.
        // This future callback only handles failure, by clearing connecting so that a later
        // connect is not blocked.
        SocketIOClient.connect(AsyncHttpClient.getDefaultInstance(), socketIORequest, VoiceClient.this)
                .setCallback(new FutureCallback<SocketIOClient>() {
                    @Override
                    public void onCompleted(Exception e, SocketIOClient result) {
                        if (e != null) {
                            e.printStackTrace();
                            connecting = false;
                            return;
                        }

                        System.out.println(result);
                    }
                });



        Log.d("VoiceClient", "connect:" + socket_address);
	}

	public boolean isLiveConnection() {
        // Stricter than isConnect: the client's transport must also exist and report that it is
        // connected.
        return isConnect() && socketClient != null && socketClient.getTransport() != null && socketClient.getTransport().isConnected();
	}

    private void connectWithHandler(Handler mHandler) {
        connect(mHandler, host, port, protocol);
    }

    /**
     * host, port and protocol are stored even when the method returns early because a connect is
     * in progress, so a later connectSocket uses the new address. An already connected client is
     * disconnected first, and a new socket is built only if the client then reports that it is not
     * connected.
     */
    public void connect(Handler mHandler, String host, String port, String protocol) {

        disconnectRequested = false;
        Log.d("VoiceClient", "connect : " + connecting);

        this.host = host;
        this.port = port;
        this.protocol = protocol;

        if (connecting) // 현재 상태가 접속 중(?) 이면 다시 접속하지 않는다.
            return;

        this.mHandler = mHandler;

        if (socketClient != null && socketClient.isConnected()) {
            socketClient.disconnect(); // 현재 접속 상태이면 disconnect 부터 하자. (재접속을 위해)
        }

        if (socketClient == null || (socketClient != null && !socketClient.isConnected())) {
            connectSocket();
        }
	}

	@Override
	public void onConnectCompleted(Exception ex, SocketIOClient socket) {
        Log.d("VoiceClient", "onConnectCompleted : " + connecting);
        // Clearing connecting on failure lets the next connect or reConnect go ahead.
        if (ex != null) {
			ex.printStackTrace();
			connecting = false;
			return;
		}

		// Stored before regKey, because regKey and joinToRoom check isConnect, which reads this
		// field.
		socketClient = socket;

		Log.d("VoiceClient", "Connection established");

        // key 를 등록하고, 응답이 오면 room 에 join 한다.
        regKey(key);

		// Each "user:stream" payload is parsed by handleStream, which passes it on to the current
		// StreamListener.
		socketClient.on("user:stream", new EventCallback() {
			@Override
			public void onEvent(JSONArray argument, Acknowledge acknowledge) {
				handleStream(argument);

			}
		});
		
		socketClient.on("user:speaker", new EventCallback() {
			@Override
			public void onEvent(JSONArray argument, Acknowledge acknowledge) {
				System.out.println("event: user:speaker, args: " + argument.toString());

				handleSpeakers(argument);
			}
		});
		socketClient.on("disconnect", new EventCallback() {
			@Override
			public void onEvent(JSONArray argument, Acknowledge acknowledge) {
				System.out.println("event: disconnect, args: " + argument.toString());
			}
		});

        // After a library-level reconnect, the key is registered again. Its acknowledgement
        // rejoins the room, and reconnectFuture is completed.
        socketClient.setReconnectCallback(new ReconnectCallback() {
            @Override
            public void onReconnect() {
                // 접속이 끊겼다가 다시 접속이 되면

                // 1. regKey 를 다시 해준다.
                regKey(key);

                // 2. trigger 를 발생시킨다.
                reconnectFuture.trigger(true);
            }
        });
        socketClient.setDisconnectCallback(this);
        socketClient.setErrorCallback(this);

		// Cleared only after every handler is attached, so a connect call made meanwhile is
		// ignored.
		connecting = false;
	}

	@Override
	public void onDisconnect(Exception e) {

		Log.d("VoiceClient", "onDisconnect : " + connecting);

		connecting = false;

		if (e != null) {
			e.printStackTrace();

            disConnect(true);
		}

		Log.d("VoiceClient", "Connection terminated.");

        if (reconnectOnDisconnect) {
            reConnect();
        }
	}

	public boolean isConnect() {
		return (socketClient != null && socketClient.isConnected());
	}
	
	@Override
	public void onError(String error) {
		Log.d("VoiceClient", "an Error occured : " + error);
	}

	/**
	 * Does nothing but log when offline. The acknowledgement ignores its arguments and joins the
	 * roomName field, not a parameter.
	 */
	public void regKey(String key) {
		if (isConnect()) {
			JSONArray arr = new JSONArray();
			arr.put(key);
			if (socketClient != null) {
				socketClient.emit("user:key", arr, new Acknowledge() {
					@Override
					public void acknowledge(JSONArray arguments) {
						joinToRoom(roomName);
					}
				});
			}
		} else {
			Log.i("RoomClient", "Offline");
		}
	}

	public void joinToRoom(String roomName) {
		if (isConnect()) {
			JSONArray arr = new JSONArray();
			arr.put(roomName);
			if (socketClient != null) {
				// Passing this as the Acknowledge sends the server's reply to acknowledge(), which
				// marks the client as joined.
				socketClient.emit("user:join", arr, this);
			}
		} else {
			Log.i("RoomClient", "Offline");
		}

	}

	public void leave() {
		if (isConnect()) {
			if (socketClient != null) {
				socketClient.emit("user:leave", null, new Acknowledge() {
					@Override
					public void acknowledge(JSONArray arguments) {
						Log.e("RoomClient", "user:leave" + arguments);
					}
				});
			}
		} else {
			Log.i("RoomClient", "Offline");
		}
	}

	/**
	 * Data is dropped without a log until the join is acknowledged; a log line is written only
	 * when joined but offline.
	 */
	public void sendStream(String data) {
		if (isJoined) {
			if (isConnect()) {
				JSONArray arr = new JSONArray();
				arr.put(data);

				if (socketClient != null) {
					socketClient.emit("user:stream", arr);
				}
			} else {
				Log.i("RoomClient", "Offline");
			}
		}
	}
	
	@Override
	public void acknowledge(JSONArray arguments) {
		Log.e("VoiceClient", arguments.toString());
		isJoined = true;
		if(streamListener != null){
			streamListener.onJoin();
		}
	}

	/**
	 * Expects the first array element to be an object with a "data" field. A missing "id" becomes
	 * "", while a missing "data" throws a JSONException, which is caught and logged. The listener
	 * is copied to a local so that a disConnect() clearing the field between the check and the
	 * call cannot cause a null dereference.
	 */
	private void handleStream(JSONArray arg) {
		try {
			JSONObject object = arg.getJSONObject(0);
			String id = object.optString("id", "");
			String data = object.get("data").toString();
			StreamListener listener = streamListener;
			if (listener != null) {
				listener.onStream(id, data);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * An "id" array maps each entry to itself; for example, {"id":["a","b"]} gives {a=a, b=b}.
	 * Without "id", the single "key" value is used. The map is then posted on the default
	 * EventBus.
	 */
	private void handleSpeakers(JSONArray arg) {
		try {
			HashMap<String, String> ids = new HashMap<String, String>();
			JSONObject object = arg.getJSONObject(0);
			
			if(object.has("id")){
				JSONArray arrayIds = object.optJSONArray("id");
				for (int i = 0; i < arrayIds.length(); i++) {
					String spId = arrayIds.optString(i);
					ids.put(spId, spId);
				}
			}else{
				String id = object.get("key").toString();
				ids.put(id, id);
			}
			
			OnSpeakerEvent event = new OnSpeakerEvent(ids);
			EventBus.getDefault().post(event);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public boolean isJoined = false;
	/**
	 * onStream receives the sender id and the data string; onJoin is called once the server
	 * acknowledges the room join.
	 */
	public interface StreamListener {
		public abstract void onStream(String id, String data);
		public abstract void onJoin();
	}

    /**
     * Completed from the reconnect callback after the key has been registered again.
     */
    final TriggerFuture reconnectFuture = new TriggerFuture();

    class TriggerFuture extends SimpleFuture<Boolean> {
        public void trigger(boolean result) {
            setComplete(result);
        }
    }

	/**
	 * Keys and values are both speaker ids. The constructor keeps the map reference it is given.
	 */
	public class OnSpeakerEvent {
		public HashMap<String, String> ids = new HashMap<String, String>();

		public OnSpeakerEvent(HashMap<String, String> id) {
			ids = id;
		}
	}
}
