/*
 * Keeps one Socket.IO connection to a room server and turns drawing, document, chat, poll and
 * presence actions into JSON commands sent on the "sendmsg" event. connect or reConnect start
 * connectSocket, which sets the connecting guard; onConnectCompleted then stores the client,
 * announces the user with "adduser", registers the inbound event handlers and posts a connect
 * message to mHandler. Outbound commands share one mutable packet object built by initPacket,
 * filled by the put helpers and sent by sendPacket, so those sequences must not interleave.
 * Inbound "sendmsg" strings are framed into a byte packet by parsePacket on the handler's thread
 * and queued in packetlist, while presence and speaker events update pdfManager's user maps and
 * post messages to mHandler.
 */
package com.zalleria.android.wenote.client;

import android.os.Handler;
import android.os.Message;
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
import com.koushikdutta.async.http.socketio.StringCallback;
import com.zalleria.android.wenote.client.model.ChatMessage;
import com.zalleria.android.wenote.client.model.PacketData;
import com.zalleria.android.wenote.client.model.RoomUser;
import com.zalleria.powwow.android.DEFINE;
import com.zalleria.powwow.android.models.DataTask;
import com.zalleria.powwow.android.pdf.PDFManager;
import com.zalleria.powwow.android.util.ByteUtils;
import com.zalleria.powwow.android.util.Utils;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registers itself as the connect, disconnect and error callback of the Socket.IO client, so
 * connection results arrive in onConnectCompleted and onDisconnect and not only in the returned
 * future.
 */
public class RoomClientAsyncSocketIO implements ConnectCallback, DisconnectCallback, ErrorCallback {
    /**
     * Sent as the "v" field of every pensetting packet.
     */
    private static int protocolVersion = 2;

    /**
     * Assigned only after a successful connection in onConnectCompleted, and cleared when a
     * disconnect throws NullPointerException; isConnect and the send methods test it first.
     */
    private SocketIOClient socketClient = null;
    /**
     * Receives every UI-bound message; all posting paths check it for null, and disConnect()
     * clears it so later events post nothing.
     */
    public Handler mHandler = null;
    /**
     * Shared outgoing command, replaced by initPacket at the start of each send.
     */
    JSONObject packet;
    /**
     * Set by disConnect(true); onDisconnect reconnects while it is true, and reConnect() clears
     * it.
     */
    boolean reconnectPending = false;
    /**
     * True from connectSocket until the connection succeeds or fails; connect, reConnect and
     * reConnect(Handler) do nothing while it is set, which stops overlapping connection attempts.
     */
    boolean connecting = false;
    /**
     * Number of valid bytes at the start of streamBuffer; parsePacket resets it to zero after
     * copying a packet out.
     */
    int streamLength = 0;
    byte[] streamBuffer = new byte[8192];
    /**
     * Exposes setComplete so the reconnect callback can complete the future with a value.
     */
    class BooleanFuture extends SimpleFuture<Boolean> {
        public void trigger(boolean result) {
            setComplete(result);
        }
    }
    /**
     * Completed with true by the reconnect callback registered in onConnectCompleted.
     */
    final BooleanFuture reconnectFuture = new BooleanFuture();
    
    private final PDFManager pdfManager;

    /**
     * pdfManager supplies the server address fields, room id, authority checks and user maps used
     * throughout this class.
     */
    public RoomClientAsyncSocketIO(PDFManager pdfManager) {
        this.pdfManager = pdfManager;
    }

    /**
     * Parsing runs inside the posted Runnable, so streamBuffer and packetlist are touched on the
     * handler's thread; nothing happens when mHandler is null.
     */
    public void onMessage(final String message) {
        if (mHandler != null) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Messages of 4000 characters or more are dropped without a log or a message.
                    if (message.length() < 4000) {
                        PacketData data = parsePacket(message);
                        Utils.mApps.packetlist.add(data);
                        // Tells the handler that a new entry was appended to packetlist.
                        postEmptyMessage(DEFINE.MESSAGE_LOOP);
                    }

                }
            });
        }
    }

    private boolean isEraserModeOn() {
        // TODO: 지우개
        return false;
    }

    /**
     * Only val is appended and name is not written, so the server reads the values by their
     * position in the array, in call order.
     */
    public void addParm(JSONArray array, String name, String val)
    {
    	array.put(val);
    }
    
    /**
     * Builds obj with a name and args, but only parm is emitted, so the server gets six positional
     * values: user id, room id, room name, user name, user number and device id.
     */
    private void sendAddUser(String userID, String roomID, String roomName, String userName, String userNo)
    {
        JSONObject obj = new JSONObject();
        JSONArray parm=new JSONArray();
           
        // 명령어
        try {
            obj.put("name", "adduser");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        addParm(parm, "userid", 	userID);
        addParm(parm, "roomid", 	roomID);
        addParm(parm, "roomname", 	roomName);
        addParm(parm, "username", 	userName);
        addParm(parm, "userno", 	userNo);
        addParm(parm, "deviceid", 	Utils.getDeviceID());
        
        try {
			obj.put("args", parm);
		} catch (JSONException e) {
			e.printStackTrace();
		}
           
        socketClient.emit("adduser", parm);       // COMMAND and parameters are SEND to SERVER
    }
    
    /**
     * Emits the speaker state as a one-element array and only logs the server's acknowledgement;
     * does nothing while offline.
     */
    public void setSpeaker(boolean state){
    	if (isConnect()) {
			JSONArray array = new JSONArray();
			array.put(state);
	        socketClient.emit("voice:speaker", array, new Acknowledge() {					
				@Override
				public void acknowledge(JSONArray arguments) {
	                Log.e("RoomClient", "voice:speaker" + arguments);					
				}
			});
		} 
    }

    /**
     * With an existing client it disconnects with reconnectPending set, so the new connection
     * starts from onDisconnect, and the handler is swapped at once. Without a client it connects
     * directly. Does nothing while a connection attempt is running.
     */
    public void reConnect(Handler handler) {
    	Log.d("RoomClientSocketIO", "reConnect(Handler handler) ");
    	if( connecting!=true ){
    		if (socketClient != null ){
    			disConnect(true);
    			mHandler = handler;
    		}
    		else if (socketClient == null){
    			connect(handler);
    		}
        }
    }
    
    /**
     * connectPending is copied into reconnectPending before disconnecting; onDisconnect reads it
     * to decide whether to call reConnect.
     */
    public void disConnect(boolean connectPending) {
        Log.d("RoomClientSocketIO", "disConnect : " + connectPending);
    	try {
            if(isConnect()==true || socketClient!=null) {
                reconnectPending = connectPending;
            	socketClient.disconnect();
            }
    	} catch (NullPointerException e) {
    		// On this path the client reference is dropped and, when a reconnect was requested,
    		// reConnect starts a new connection right away, since no disconnect was issued to
    		// produce an onDisconnect.
    		e.printStackTrace();
    		socketClient = null;
    		if( connectPending ) {
    			reConnect();
    		}
    	}
    }

    /**
     * Marks the local user as left before disconnecting. The runnable posted by onLeaveUser checks
     * mHandler again when it runs, so clearing mHandler below can suppress its
     * MESSAGE_ROOM_SERVER_LEAVEUSER message.
     */
    public void disConnect() {
        Log.d("RoomClientSocketIO", "disConnect");
        try {
        	if(isConnect()==true || socketClient!=null)
        	{
        		// Passes the local user's own number, so onLeaveUser marks the entry offline but
        		// keeps it in InRoomUser.
        		onLeaveUser(Utils.mApps.getUserNo(), Utils.mApps.getEffectiveUserId());
        		socketClient.disconnect();
        	}
        } catch (NullPointerException e) {
        	e.printStackTrace();
        	socketClient = null;
        }
        mHandler = null;
    }

    /**
     * Clears reconnectPending first so the next onDisconnect does not loop back here; connects
     * only if no attempt is running and the client is absent or not connected.
     */
    public void reConnect() {
        Log.d("RoomClientSocketIO", "reConnect");    	
    	reconnectPending = false;
    	if (connecting != true) {
    		if( socketClient==null || (socketClient!=null&&socketClient.isConnected()!=true) ) {
	    		connectSocket();
    		}
    	}
    }

	private String getRoomServerUrl() {
		String roomServerUrl = Utils.mApps.getRoomServer();
		if (roomServerUrl.equals("")) {
			roomServerUrl = pdfManager.mRoomServerProtocol + "://" + pdfManager.roomServerIp + ":" + pdfManager.roomServerPort;
		}
		return roomServerUrl;
	}

	/**
	 * The connect call reports through two paths: this object's onConnectCompleted handles success
	 * and failure, while the future callback below only clears connecting on an error.
	 */
	private void connectSocket() {
		String roomServerUrl = getRoomServerUrl();
        SocketIORequest socketIORequest = new SocketIORequest(roomServerUrl);
        socketIORequest.setLogging("Socket.IO", Log.VERBOSE);
        // Connection timeout of five seconds.
        socketIORequest.setTimeout(5000);
        // Set before the connect call is issued, so a callback that runs first can clear it.
        connecting = true;
  
        SocketIOClient
        .connect(AsyncHttpClient.getDefaultInstance(), socketIORequest, this)
        .setCallback(new FutureCallback<SocketIOClient>() {
            @Override
            public void onCompleted(Exception e, SocketIOClient client) {  	
            	if( e!=null ) {	
            		e.printStackTrace();
            		connecting = false;
            		return;
            	}
            }
        });
        Log.d("RoomClientSocketIO", "connect:" + roomServerUrl);              
    }
    
    /**
     * Stricter than isConnect: the client's transport must also exist and report itself connected.
     */
    public boolean isLiveConnection() {
    	return isConnect() && socketClient != null && socketClient.getTransport() != null && socketClient.getTransport().isConnected();
    }

    /**
     * Stores the handler and opens a new connection unless one is already in progress; a connected
     * client is disconnected first and, if it then reports itself disconnected, replaced by a new
     * connection.
     */
    public void connect(Handler handler) {
        Log.d("RoomClientSocketIO", "connect : " + connecting);
    	if (connecting != true ) {
    		mHandler = handler;
	        if( socketClient!=null && socketClient.isConnected()==true )
	        {
	        	socketClient.disconnect();
	        }	        
	        
	        if( socketClient ==null || (socketClient!=null&&socketClient.isConnected()!=true) )
	        {
	        	connectSocket();
	        }
    	}
    }

	@Override
	public void onConnectCompleted(Exception error, final SocketIOClient client) {
	    Log.d("RoomClientSocketIO", "onConnectCompleted : " + connecting);
		if( error != null)
		{
			error.printStackTrace();
			connecting = false;
		} else {	        
	        // client is successfully connected!	  
	        this.socketClient = client;
	        Log.d("RoomClientSocketIO", "Connection established");
    		// The room name sent with adduser is the title of the selected task, or empty when
    		// that list entry is null.
    		DataTask item= Utils.mApps.tasklist.get(Utils.mApps.selectTaskIdx);
    		String taskTitle = "";
    		if (item != null)
    			taskTitle = item.task_title;
    		String userNo = Utils.mApps.getUserNo();
	        sendAddUser(Utils.mApps.getEffectiveUserId(), pdfManager.roomId, taskTitle, Utils.mApps.getUserName(), userNo);
	        // add callbacks, session, etc
	        socketClient.setStringCallback(new StringCallback() {
	            public void onString(String string, Acknowledge acknowledge) {
	            }
	        });
	        
	        // The message text is read from index 1 of the event arguments; a missing index raises
	        // JSONException, which is printed and the event dropped.
	        socketClient.on("sendmsg", new EventCallback() {
	        	@Override
	        	 public void onEvent(JSONArray arguments, Acknowledge acknowledge) {
                    try {
	        			onMessage(arguments.get(1).toString());
					} catch (JSONException e) {					 
						e.printStackTrace();
					}
	        	 }
	        });

	        // Index 0 is the on/off flag and index 1 the user number passed to onSpeaker.
	        socketClient.on("voice:speaker", new EventCallback() {
	        	@Override
	        	 public void onEvent(JSONArray arguments, Acknowledge acknowledge) {
                    try {
	        			onSpeaker(arguments.getBoolean(0), arguments.get(1).toString());
					} catch (JSONException e) {					 
						e.printStackTrace();
					}
	        	 }
	        });
	        
	        // Arguments are positional: 0 user id, 1 user name, 2 user number, 3 rank. A rank that
	        // is not an integer makes Integer.parseInt in onNewUser throw NumberFormatException,
	        // which this catch does not handle.
	        socketClient.on("newuser", new EventCallback() {
	        	@Override
	        	 public void onEvent(JSONArray arguments, Acknowledge acknowledge) {
                    try {
	        			onNewUser(arguments.get(0).toString(), arguments.get(1).toString() , arguments.get(2).toString(), arguments.get(3).toString());
					} catch (JSONException e) {					 
						e.printStackTrace();
					}
	        	 }
	        });
	        // The order differs from newuser: index 2 is the user number and index 0 the user id.
	        socketClient.on("leaveuser", new EventCallback() {
	        	@Override
	        	 public void onEvent(JSONArray arguments, Acknowledge acknowledge) {
                    try {
	        			onLeaveUser(arguments.get(2).toString(),
	        					arguments.get(0).toString());
					} catch (JSONException e) {					 
						e.printStackTrace();
					}
	        	 }
	        });
	        socketClient.on("disconnect", new EventCallback() {
	        	@Override
	        	 public void onEvent(JSONArray arguments, Acknowledge acknowledge) {
	        	 }
	        });
	        
	        // A reconnect completes reconnectFuture with true.
	        socketClient.setReconnectCallback(new ReconnectCallback()  {						
				@Override
				public void onReconnect() {
					reconnectFuture.trigger(true);						
				}
			});
	        this.socketClient.setDisconnectCallback(this);
	        this.socketClient.setErrorCallback(this);
	        
	        // connecting is cleared only after every callback is registered. Then
	        // MESSAGE_ROOM_SERVER_ONCONNECT is posted.
	        connecting = false;
        	notifyConnect();
		}
    }
    
    @Override
    public void onDisconnect(Exception e) {
        Log.d("RoomClientSocketIO", "onDisconnect : " + connecting);
    	connecting = false;    	
    	if (e != null) {
    		e.printStackTrace();
    		disConnect(true);
    	}
        Log.d("RoomClientSocketIO", "Connection terminated.");    	
        if( reconnectPending ) {
        	reConnect();
        }
    }
    
    /**
     * True only when a client exists and reports itself connected; every send method checks this
     * before building a packet.
     */
    public boolean isConnect() {
    	return ((socketClient != null) && (socketClient.isConnected()));
    }
    
    public PacketData getPacketData() {
    	return null;
    }
    
    /**
     * Must run before any put helper in a send sequence; it discards the previous packet.
     */
    private void initPacket() {
    	packet= new JSONObject();
    }

    /**
     * Stores the number as text, e.g. 3 becomes "3"; a JSON error is printed and the key is
     * skipped.
     */
    private void putIntAsString(String key, int val) {
    	try {
    		packet.put(key,""+val); 
    	} catch (JSONException e) {
			e.printStackTrace();
		}
    }   
    
    /**
     * Unlike the AsString helpers this stores a JSON number; syncplay and setmystatus use it.
     */
    private void putInt(String key, int val) {
    	try {
    	    packet.put(key,val); 
    	} catch (JSONException e) {
			e.printStackTrace();
    	}
    }    
    
    /**
     * Stores the float's text form, e.g. 1.5f becomes "1.5".
     */
    private void putFloatAsString(String key, float val) {
    	try {
    		packet.put(key,""+val); 
    	} catch (JSONException e) {
			e.printStackTrace();
		}        
    }
    
    private void putLongAsString(String key, long val) {
    	try {
    	    packet.put(key,""+val); 
    	} catch (JSONException e) {
			e.printStackTrace();
    	}    
    }
    
    private void putString(String key, String val) {
    	try {
    		packet.put(key,val); 
    	} catch (JSONException e) {
			e.printStackTrace();
		}    
    }
    
    private void prepareSend() {
    }
    
    /**
     * The whole packet travels as one JSON string inside a one-element array on the sendmsg event;
     * nothing is sent when socketClient is null.
     */
    private void sendPacket() {
        JSONArray sendData = new JSONArray();
        sendData.put(packet.toString());
        if( socketClient!=null )
        {
	    	socketClient.emit("sendmsg", sendData);
        }
    }
        
    /**
     * settled is "1" when the gesture is complete, else "0"; scale and offsets go out as text.
     */
    public void sendZoom(float zoomScale, float offsetX, float offsetY, boolean completeGesture) {
        if(isConnect()){
            initPacket();
        	putString("cmd", "zoom");
        	putFloatAsString("scale", zoomScale);
        	putFloatAsString("x", offsetX);
        	putFloatAsString("y", offsetY);
        	putString("settled", completeGesture ? "1" : "0");
        	prepareSend();
        	sendPacket();
        }else {
            Log.i("RoomClient", "Offline");
        }
    }
    
    /**
     * The room creator sends masterdone. Any other user sends slavedone with its user id, preceded
     * by a masterwithdraw request when it holds authority.
     */
    public void sendMasterDone() {
        if(isConnect()) {
        	if( pdfManager.isMYCreate == true ) {
        		initPacket();
            	putString("cmd", "masterdone");
            	prepareSend();
            	sendPacket();
        	} else {
        		if( pdfManager.isAuthority() && pdfManager.isMYCreate==false )
        		{
        			sendMasterWithDraw(true);
        		}
        		initPacket();
            	putString("cmd", "slavedone");
            	putString("userid", Utils.mApps.getEffectiveUserId());
            	prepareSend();
            	sendPacket();
        	}
        }else {
            Log.i("RoomClient", "Offline");
        }
    }
    
    /**
     * Same as the non-creator branch of sendMasterDone, whoever created the room.
     */
    public void sendDone() {
        if(isConnect()) {
    		if( pdfManager.isAuthority() && pdfManager.isMYCreate==false )
    		{
    			sendMasterWithDraw(true);
    		}        	
        		initPacket();
            	putString("cmd", "slavedone");
            	putString("userid", Utils.mApps.getEffectiveUserId());
            	prepareSend();
            	sendPacket();
        }else {
            Log.i("RoomClient", "Offline");
        }
    }

    /**
     * docPageNo is zero-based and sent one-based: page 0 goes out as "1".
     */
    public void sendEraserMode(int eraserMode, int docPageNo)
    {
    	if( isConnect() ) {
			initPacket();
			putString("cmd", "erasermode");
			putIntAsString("currentPage", docPageNo + 1);
			putIntAsString("eraserMode", eraserMode);
			prepareSend();
			sendPacket();
    	} else {
    		Log.i("RoomClient", "Offline");
    	}
    }

    /**
     * isReq true puts masterwithdraw under the from key, otherwise under cmd.
     */
    public void sendMasterWithDraw(boolean isReq) {
        if(isConnect()) {
            initPacket();
            if(isReq){
            	putString("from", "masterwithdraw");
            }else {
            	putString("cmd", "masterwithdraw");
            }
        	prepareSend();
        	sendPacket();
        }else {
            Log.i("RoomClient", "Offline");
        }
    }

    
    public void sendMasterChange(String userId) {
        if(isConnect()) {
            initPacket();
        	putString("cmd", "masterchange");
        	putString("userid", userId);
        	prepareSend();
        	sendPacket();
        }else {
            Log.i("RoomClient", "Offline");
        }
    }
    
    /**
     * Sends nothing and logs nothing while offline, like sendLeaveRoom.
     */
    public void sendEnterRoom(String roomId, String userNo, String userId, String userName) {
        if(isConnect()) {
        	initPacket();
        	putString("cmd", "enterroom");
        	putString("roomid", roomId);
            putString("userno", userNo);
        	putString("userid", userId);
        	putString("username", userName);
        	prepareSend();
        	sendPacket();
        }
    }
    
    public void sendLeaveRoom(String roomId, String userNo, String userId, String userName) {
        if(isConnect()) {
        	initPacket();
        	putString("cmd", "leaveroom");
        	putString("roomid", roomId);
            putString("userno", userNo);
        	putString("userid", userId);
        	putString("username", userName);
        	prepareSend();
        	sendPacket();
        }
    }

    /**
     * Authority holders return at once and send nothing, even while offline; only other users ask
     * for data.
     */
    public void sendInfoRequest() {
    	if( pdfManager.isAuthority() )
    		return;
        if(isConnect()) {
        	initPacket();
        	putString("cmd", "getdata");
            putString("userid", Utils.mApps.getEffectiveUserId());
        	putString("username", Utils.mApps.loginres.username);
        	prepareSend();
        	sendPacket();
	    } else {
	            Log.i("RoomClient", "Offline");
	    }
    }

    public void sendMemoTouchEnded(float posX, float posY,
			float fromPosX, float fromPosY) {
		if (isConnect()){
			initPacket();
        	putString("cmd", "memo_touchesEnded");	        	
        	putFloatAsString("locationx", posX);
        	putFloatAsString("locationy", posY);        	
        	putFloatAsString("start_locationx", fromPosX);
        	putFloatAsString("start_locationy", fromPosY);     
        	prepareSend();
        	sendPacket();
		} else {
			Log.i("RoomClient", "Offline");
		}
	}

	/**
	 * Sends two packets, began then ended, each built from a fresh initPacket with menuselect 0
	 * and the one-based page.
	 */
	public void sendBeganEnded(float beganX, float beganY,
			float endX, float endY, int page) {
		if (isConnect()){
			initPacket();
        	putString("cmd", "began");
        	putIntAsString("page",page+1);
        	putIntAsString("menuselect",0);
        	putFloatAsString("locationx", beganX);
        	putFloatAsString("locationy", beganY);        	
        	prepareSend();
        	sendPacket();
        	
        	initPacket();
        	putString("cmd", "ended");
        	putIntAsString("page",page+1);
        	putIntAsString("menuselect",0);
        	putFloatAsString("locationx", endX);
        	putFloatAsString("locationy", endY);        	
        	prepareSend();
        	sendPacket();
		} else {
			Log.i("RoomClient", "Offline");
		}      		
	}

	/**
	 * laserColor is not written into this packet. The memo colour, highlight colour, line width
	 * 15, shape 0 and alpha_width 42 are fixed values.
	 */
	public void sendPenSetting(int penColor, int myPenColor, int penWidth,
			int myPenWidth, int stampKind, int laserColor) {
    	if (isConnect()){
    		initPacket();
    		putString("cmd", "pensetting");
    		putIntAsString("menuselect", pdfManager.getMenuState(isEraserModeOn()));
    		// transparency (0~100)
    		putIntAsString("pen_alpha_width", ((penColor & 0xFF000000)>>24 & 0xFF)*100/255); 
    		// Each channel is masked before shifting: for 0x80FF0000 red is 255. Alpha above is
    		// shifted after masking, which sign-extends, and re-masked with 0xFF, giving 128,
    		// scaled by integer division to 128*100/255 = 50.
    		putIntAsString("pen_r_color", (penColor & 0x00FF0000)>>16); 
    		putIntAsString("pen_g_color", (penColor & 0x0000FF00)>>8); 
    		putIntAsString("pen_b_color", (penColor & 0x000000FF)); 
    		putIntAsString("pen_line_width", penWidth);

    		// transparency
    		putIntAsString("mypen_alpha_width",((myPenColor & 0xFF000000)>>24 & 0xFF)*100/255);  
    		putIntAsString("mypen_r_color", (myPenColor & 0x00FF0000)>>16);
    		putIntAsString("mypen_g_color", (myPenColor & 0x0000FF00)>>8);
    		putIntAsString("mypen_b_color", (myPenColor & 0x000000FF));
    		putIntAsString("mypen_line_width", myPenWidth); 

    		putIntAsString("memo_r_color", 255);
    		putIntAsString("memo_g_color", 210);
    		putIntAsString("memo_b_color", 0);

    		putIntAsString("r_color", 255);
    		putIntAsString("g_color", 255);
    		putIntAsString("b_color", 0);
    		putIntAsString("line_width", 15);

    		putIntAsString("m_shape", 0);
    		
    		putIntAsString("alpha_width", 42);
    		putIntAsString("stamp_kind", stampKind);

    		// 프로토콜 버전 
    		putIntAsString("v", protocolVersion);	
    		prepareSend();
    		sendPacket();
    	} else {
    		Log.i("RoomClient", "Offline");
    	}	
	}

	/**
	 * Only the RGB channels of laserColor are sent; its alpha byte is not written.
	 */
	public void sendLaserPointer(int laserType, int laserColor) {
    	if (isConnect()){
    		initPacket();
    		putString("cmd", "laserpointer");
    		putIntAsString("red", (laserColor & 0x00FF0000)>>16);
    		putIntAsString("green", (laserColor & 0x0000FF00)>>8);
    		putIntAsString("blue", (laserColor & 0x000000FF));
    		putIntAsString("type", laserType);	
    		prepareSend();
    		sendPacket();
    	} else {
    		Log.i("RoomClient", "Offline");
    	}	
	}

	/**
	 * Two overloads with different parameter orders; this one sends no userid.
	 */
	public void sendFileChange(int docCount, String docPath, int docSeq) {
    	if (isConnect()){
    		initPacket();
    		putString("from","filechange");
    		putString("cmd", "filechange");    		
			putIntAsString("count", docCount);
			putIntAsString("fileno", docSeq);
			putString("filename", docPath);
    		prepareSend();
    		sendPacket();
    	} else {
    		Log.i("RoomClient", "Offline");    		
    	}	
	}	
	
	/**
	 * Same fields as the other overload plus userid.
	 */
	public void sendFileChange(String userId, String docPath, int docCount, int docSeq) {
    	if (isConnect()){
    		initPacket();
    		putString("cmd", "filechange");
    		putString("from","filechange"); 
    		putString("userid", userId);
    		putIntAsString("count", docCount);
    		putString("filename", docPath);
    		putIntAsString("fileno", docSeq);
    		prepareSend();
    		sendPacket();
    	} else {
    		Log.i("RoomClient", "Offline");
    	}	
	}

	/**
	 * Unlike the other page fields, docPageNo is sent as given, without adding one.
	 */
	public void sendChageCurrentPage(int docPageNo) {
    	if (isConnect()){
    		initPacket();
    		putString("cmd", "chagecurrentpage");
    		putIntAsString("currentpage", docPageNo);
    		prepareSend();
    		sendPacket();
    	} else {
    		Log.i("RoomClient", "Offline");
    	}		
	} 

	public void sendUndo() {
    	if (isConnect()){
    		initPacket();
    		putString("cmd", "undo");
    		putIntAsString("menuselect", 3);
    		prepareSend();
    		sendPacket();
    	} else {
    		Log.i("RoomClient", "Offline");
    	}		
	}

	public void sendRedo() {
    	if (isConnect()){
    		initPacket();
    		putString("cmd", "redo");
    		putIntAsString("menuselect", 3);
    		prepareSend();
    		sendPacket();
    	} else {
    		Log.i("RoomClient", "Offline");
    	}		
	}
	
	public void sendObjectCreate(float x, float y, float w, float h, int docPageNo) {
    	if (isConnect()){
    		initPacket();
    		putString("cmd", "object_create");
    		putIntAsString("page", docPageNo+1);
    		putString("objecttype", "freetext");
    		putFloatAsString("locationx", x);
    		putFloatAsString("locationy", y);
    		putFloatAsString("locationw", w);
    		putFloatAsString("locationh", h);
    		prepareSend();
    		sendPacket();
    	} else {
    		Log.i("RoomClient", "Offline");
    	}		
	}

	/**
	 * 1 sends TEXT and 0 sends ICON; any other value sends the packet without a viewtype key.
	 */
	public void sendFreetextViewtype(int viewType, int docPageNo) {
    	if (isConnect()){
    		initPacket();
    		putString("cmd", "freetext_viewtype");
    		putIntAsString("page", docPageNo+1);
    		if( viewType == 1 ) { // 텍스트모드
    			putString("viewtype", "TEXT");
    		} else if( viewType == 0 ) { // 아이콘
    			putString("viewtype", "ICON");
    		} 
    		prepareSend();
    		sendPacket();
    	} else {
    		Log.i("RoomClient", "Offline");
    	}			
	}
	
	public void sendObjectDelete() {
    	if (isConnect()){
    		initPacket();
    		putString("cmd", "object_delete");
    		putString("objecttype", "freetext");
    		prepareSend();
    		sendPacket();
    	} else {
    		Log.i("RoomClient", "Offline");
    	}			
	}

	public void sendFreetextChangeColor(int r, int g, int b) {
    	if (isConnect()){
    		initPacket();
    		putString("cmd", "freetext_changecolor");
    		putIntAsString("r_color", r);
    		putIntAsString("g_color", g);
    		putIntAsString("b_color", b);
    		prepareSend();
    		sendPacket();
    	} else {
    		Log.i("RoomClient", "Offline");
    	}				
	} 	

	public void sendFreeTextResize(float x, float y, float w, float h) {
    	if (isConnect()){
    		initPacket();
    		putString("cmd", "freetext_resize");
    		putString("menuselect", "99"); 
    		putFloatAsString("locationx", x);
    		putFloatAsString("locationy", y);
    		putFloatAsString("locationw", w);
    		putFloatAsString("locationh", h);
    		prepareSend();
    		sendPacket();
    	} else {
    		Log.i("RoomClient", "Offline");
    	}
	}

	public void sendFreeTextWrite(String text, float x, float y, float w, float h) {
    	if (isConnect()){
    		initPacket();
    		putString("cmd", "freetext_write");
    		putString("text", text);    		
    		putFloatAsString("locationx", x);
    		putFloatAsString("locationy", y);
    		putFloatAsString("locationw", w);
    		putFloatAsString("locationh", h);
    		prepareSend();
    		sendPacket();
    	} else {
    		Log.i("RoomClient", "Offline");
    	}		
	}

	public void sendObjectSelect(float x, float y, float w, float h, int docPageNo) {
    	if (isConnect()){
    		initPacket();
    		putString("cmd", "object_select");
    		putIntAsString("page", docPageNo+1);
    		putString("objecttype", "freetext");
    		putFloatAsString("locationx", x);
    		putFloatAsString("locationy", y);
    		putFloatAsString("locationw", w);
    		putFloatAsString("locationh", h);
    		prepareSend();
    		sendPacket();
    	} else {
    		Log.i("RoomClient", "Offline");
    	}	
	}
	
	public void sendTouchedView() {
    	if (isConnect()){
    		initPacket();
    		putString("cmd", "touchedView");
    		prepareSend();
    		sendPacket();
    	} else {
    		Log.i("RoomClient", "Offline");
    	}
		
	}

	/**
	 * moveEvent 0, 1 and 2 pick began, moved or ended, or their eraser variants when pdfManager
	 * reports eraser mode; isEraserModeOn returns false, so pdfManager decides from that flag. Any
	 * other moveEvent sends the packet with no cmd.
	 */
	public void sendMoveEvent(int moveEvent, float posX, float posY, int docPageNo) {
    	if (isConnect()){
    		initPacket();
    		// moveEvent-0 => began / 1 => moved / 2 => ended
    		if( moveEvent == 0 ) { 
    			if( pdfManager.isEraserMode(isEraserModeOn()) == true )
    				putString("cmd", "eraserbegan");  
    			else
    				putString("cmd", "began");
    		} else if( moveEvent == 1 ) {
    			if( pdfManager.isEraserMode(isEraserModeOn()) == true )
    				putString("cmd", "erasermoved");
    			else
    				putString("cmd", "moved");    			
    		} else if( moveEvent == 2 ) {
    			if( pdfManager.isEraserMode(isEraserModeOn()) == true )
    				putString("cmd", "eraserended");
    			else
    				putString("cmd", "ended");    			
    		}

    		putFloatAsString("locationx", posX);
    		putFloatAsString("locationy", posY);
    		
    		putIntAsString("menuselect", pdfManager.getMenuState(isEraserModeOn()));    	
    		putIntAsString("page", docPageNo+1);		
    		prepareSend();
    		sendPacket();
    	} else {
    		Log.i("RoomClient", "Offline");
    	}
	}

	public void sendCursorEvent(float posX, float posY, int docPageNo) {		
    	if (isConnect()){
    		initPacket();
    		putString("cmd", "cursor");
    		putFloatAsString("locationx", posX);
    		putFloatAsString("locationy", posY);
    		
    		putIntAsString("menuselect", pdfManager.getMenuState(isEraserModeOn()));    	
    		putIntAsString("page", docPageNo+1);		
    		prepareSend();
    		sendPacket();
    	} else {
    		Log.i("RoomClient", "Offline");
    	}
	}

	/**
	 * menuselect "11" is sent as a string literal, the same value sendEnded and sendMoved use.
	 */
	public void sendBegan(float posX, float posY, int docPageNo) {
    	if (isConnect()){
    		initPacket();
    		putString("cmd", "began");
    		putString("menuselect", "11");
    		putIntAsString("page", docPageNo+1);
    		putFloatAsString("locationx", posX);
    		putFloatAsString("locationy", posY);
    		prepareSend();
    		sendPacket();
    	} else {
    		Log.i("RoomClient", "Offline");
    	}
	}
	
	public void sendEnded(float posX, float posY, int docPageNo) {
    	if (isConnect()){
    		initPacket();
    		putString("cmd", "ended");
    		putString("menuselect", "11");
    		putIntAsString("page", docPageNo+1);
    		putFloatAsString("locationx", posX);
    		putFloatAsString("locationy", posY);
    		prepareSend();
    		sendPacket();
    	} else {
    		Log.i("RoomClient", "Offline");
    	}		
	}
	
	public void sendMoved(float posX, float posY, int docPageNo) {
    	if (isConnect()){
    		initPacket();
    		putString("cmd", "moved");
    		putString("menuselect", "11");
    		putIntAsString("page", docPageNo+1);
    		putFloatAsString("locationx", posX);
    		putFloatAsString("locationy", posY);
    		prepareSend();
    		sendPacket();
    	} else {
    		Log.i("RoomClient", "Offline");
    	}		
	}	

	public void sendChatMsg(ChatMessage msg) {
		sendChatMsg(msg.getMessageId(), msg.getMessage(), "");
	}
	
	public void sendChatMsg(ChatMessage msg, String receiver) {
		sendChatMsg(msg.getMessageId(), msg.getMessage(), receiver);
	}

	/**
	 * The time is the device's local time as 14 digits, from year down to seconds. An empty
	 * receiver is what the one-argument overload sends.
	 */
	public void sendChatMsg(String messageId, String messageBody, String receiver) {
    	if (isConnect()){    		
        	String nowDate="";
        	String format = "yyyyMMddHHmmss"; 
        	SimpleDateFormat simpleDate = new SimpleDateFormat(format);
        	Date datenow = new Date();
        	nowDate = simpleDate.format(datenow);
    		initPacket();
    		putString("cmd", "chat");
    		putString("type", "user"); 
    		putString("time", nowDate);
    		putString("from", Utils.mApps.getUserNo());
    		putString("chatid", messageId);
    		putString("text", messageBody);
    		putString("to", receiver);
    		prepareSend();
    		sendPacket();
    	} else {
    		Log.i("RoomClient", "Offline");
    	}		
	}
	
	public void sendChangeAuthType(int authType) {
    	if (isConnect()){
    		initPacket();
    		putString("cmd", "authtype");
    		putIntAsString("type", authType);
    		prepareSend();
    		sendPacket();
    	} else {
    		Log.i("RoomClient", "Offline");
    	}		
	}

	/**
	 * secretFile 0 sends "0" and any other value "1"; the booleans map to "1" and "0".
	 */
	public void updateRoomInfo(String roomName, String roomPasswd, String chatOpt, String dCodeOpt, int secretFile,
			boolean useVoice, boolean attendeeMic) {
    	if (isConnect()){
    		initPacket();
    		putString("cmd", "updateroominfo");
    		putString("title", roomName);
    		putString("passwd", roomPasswd);
    		putString("chatopt", chatOpt);
    		putString("dcodeopt", dCodeOpt);
    		putString("secretfile", secretFile == 0 ? "0" : "1");
    		putString("voice", useVoice ? "1" : "0");
    		putString("attendeemic", attendeeMic ? "1" : "0");
    		prepareSend();
    		sendPacket();
    	} else {
    		Log.i("RoomClient", "Offline");
    	}				
	}

	/**
	 * size is written as decimal text, so values beyond int range go out unchanged.
	 */
	public void sendAddFile(String path, String filename, String date, long size, String sha1, int docSeq) {
		if (isConnect()) {
			initPacket();
			putString("cmd", "addfile");
			putString("url", path);
			putString("name", filename);
			putString("time", date);
			putLongAsString("size", size);
			putString("hash", sha1);
			putIntAsString("fileno", docSeq);
			prepareSend();
			sendPacket();

		} else {
			Log.i("RoomClient", "Offline");
		}
	}
	
	/**
	 * Returns false when no handler is attached, otherwise the handler's own result.
	 */
	private boolean postEmptyMessage(int what) {
		return mHandler != null ? mHandler.sendEmptyMessage(what) : false;
	}

    /**
     * Grows to at least double the current size. Example: length 8192, streamLength 8190 and extra
     * 10 need 8200, so the buffer becomes max(8200, 16384) = 16384 bytes. A non-positive extra
     * never grows it.
     */
    private void ensureStreamCapacity(int extra) {
    	int required = streamLength + extra;
    	if (extra > 0 && required > streamBuffer.length) {
    		streamBuffer = Arrays.copyOf(streamBuffer, Math.max(required, streamBuffer.length * 2));
    	}
    }

    /**
     * Bytes are appended at streamLength, growing the buffer as needed. Offset and length must lie
     * within bytes.
     */
    public void addStream(byte b) {
    	ensureStreamCapacity(1);
    	streamBuffer[streamLength] = b;
    	streamLength += 1;
    }
    
    /**
     * A null array throws NullPointerException in ensureStreamCapacity before anything changes.
     */
    public void addStream(byte[] bytes) {
    	ensureStreamCapacity(bytes.length);
    	System.arraycopy(bytes, 0, streamBuffer, streamLength, bytes.length);
    	streamLength += bytes.length;
    }
    
    public void addStream(byte[] bytes, int offset, int length) {
    	ensureStreamCapacity(length);
    	System.arraycopy(bytes, offset, streamBuffer, streamLength, length);
    	streamLength += length;
    }



	/**
	 * Writes unique code, total size, header size, header, body size and body into streamBuffer,
	 * reads the fixed fields back from offset 0, and copies the first packetSize + 8 bytes into
	 * raw_packet. The read offsets treat each int as four bytes. Example: a 2-byte body with the
	 * 14-character header gives packetSize 2 + 14 + 8 = 24, and the stream holds 4 + 4 + 4 + 14 +
	 * 4 + 2 = 32 bytes, which is packetSize + 8.
	 */
	private PacketData parsePacket(final String jsonString) {
	    PacketData packetData = new PacketData();

	    String packetDataText = "8 bodytype 1 5";
	    packetData.Header = packetDataText;
	    packetData.Body = jsonString;

	    // body + header + the two size ints of header and body
	    int packetSize = jsonString.getBytes().length + packetData.Header.length() + 8;
	    // Header length counts characters while the header is written as bytes; the two agree
	    // because the fixed header is plain ASCII.
	    int headerSize = packetData.Header.length();
	    int bodySize = jsonString.getBytes().length;
	    
	    // Reading starts at offset 0, so this relies on streamLength being zero on entry, which
	    // the reset at the end of each call keeps.
	    addStream(ByteUtils.toBytes(20051010)); // unique code
	    addStream(ByteUtils.toBytes(packetSize));
	    addStream(ByteUtils.toBytes(headerSize));
	    addStream(packetData.Header.getBytes());
	    addStream(ByteUtils.toBytes(bodySize));
	    addStream(jsonString.getBytes());	
	    
	    int off = 0;
	    packetSize = ByteUtils.toInt(streamBuffer, off + 4);
	    
	    packetData.UniqueCode = ByteUtils.toInt(streamBuffer, off + 0);
		packetData.TotalSize  = ByteUtils.toInt(streamBuffer, off + 4);
		packetData.HeaderSize = ByteUtils.toInt(streamBuffer, off + 8);
		off += 12;
		off += packetData.HeaderSize;
		packetData.BodySize = ByteUtils.toInt(streamBuffer, off);
		
		// Oversized bodies are only logged; the packet is still built and returned. This limit
		// counts bytes while onMessage's filter counts characters.
		if (packetData.BodySize > 4096) {
			Log.e("ClientSocket.getPacketData", "BodySize Error : " + packetData.BodySize);		
		}

		packetData.raw_packet = new byte[packetSize + 8];
		System.arraycopy(streamBuffer, 0, packetData.raw_packet, 0, packetSize + 8);
		// Resets the stream so the next packet is written from offset 0.
		streamLength = 0;

	    return packetData;
	}

	/**
	 * Shows the text on the handler's thread; nothing is shown when no handler is attached.
	 */
	public void showMessage(final String message) {
		if (mHandler != null) {
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					Utils.ShowMessage(message);
				}
			});
		}		
	}

	/**
	 * A known user is marked online again; an unknown one is added with the rank parsed from the
	 * string. When the new user is the local user, pdfManager is asked to request room data. The
	 * handler then receives the user id, not the user number.
	 */
	public void onNewUser(String userId, String userName, final String userNo, String rank ){
		Log.d("RoomClientSocketIO", "onNewUser : " + userId + ", " + rank); 
		RoomUser roomuser = pdfManager.currentRoomUsers.get(userNo);
        if( roomuser == null ) 
        {
        	roomuser = new RoomUser(userNo, userId, userName, 0, 0, 1, 10000, Integer.parseInt(rank));
        	pdfManager.currentRoomUsers.put(userNo, roomuser);
        } else {
    		roomuser.online = 1;
        }
        if (Utils.equals(Utils.mApps.getUserNo(), userNo)) {
        	pdfManager.sendInfoRequest();
        }
		if (mHandler != null) {
			final String finalUserId = userId;
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					sendMessage(DEFINE.MESSAGE_ROOM_SERVER_NEWUSER, finalUserId);
				}
			});
		}		
	}

	/**
	 * Builds a Message targeting mHandler with body as its object; nothing is sent when the
	 * handler is null.
	 */
	private void sendMessage(int what, Object body) {
		if (mHandler != null) {
	        Message msg = Message.obtain(mHandler, what, body);
	        mHandler.sendMessage(msg);
	    }		
	}

	/**
	 * An unknown user is still recorded, offline, with its user id used as both id and name and
	 * with rank 0.
	 */
	public void onLeaveUser(final String userNo, final String userId) {
		Log.d("RoomClientSocketIO", "onLeaveUser : " + userNo); 
        RoomUser roomuser = pdfManager.currentRoomUsers.get(userNo);
        if( roomuser == null ) 
        {
        	roomuser = new RoomUser(userNo, userId, userId, 0, 0, 0, 10000, 0);
        	pdfManager.currentRoomUsers.put(userNo, roomuser);
        } else {
    		roomuser.online = 0;
        }
		// The own user's entry stays in InRoomUser; everyone else is removed (InRoomUser is keyed
		// by user id).
		if (!Utils.equals(Utils.mApps.getUserNo(), userNo)) 
		{	
			pdfManager.InRoomUser.remove(userId);
		}		
		
		if (mHandler != null) {			
			mHandler.post(new Runnable() {
				@Override
				public void run() {				
					if (mHandler != null) {
						sendMessage(DEFINE.MESSAGE_ROOM_SERVER_LEAVEUSER, userNo);
					}	
				}
			});
		}		
	}

	/**
	 * The handler is checked again when the Runnable runs, since disConnect() may clear it in
	 * between.
	 */
	public void onSpeaker( final boolean onOff, final String userNo) {
		if (mHandler != null) {			
			mHandler.post(new Runnable() {
				@Override
				public void run() {				
					if (mHandler != null) {
						// Both carry userNo.
						if( onOff )
							sendMessage(DEFINE.MESSAGE_ROOM_MIC_ON, userNo);
						else
							sendMessage(DEFINE.MESSAGE_ROOM_MIC_OFF, userNo);
					}	
				}
			});
		}		
	}
		
	public void getroomfileinfo(int fileNo) {	
    	if (isConnect()){    		
    		initPacket();
    		putString("cmd", "getroomfileinfo");
    		putIntAsString("fileno", fileNo);
    		prepareSend();
    		sendPacket();
    	} else {
    		Log.i("RoomClient", "Offline");
    	}
	}

	public void sendPing() {
	}

	/**
	 * Errors are only logged; they change neither connecting nor reconnectPending.
	 */
	@Override
	public void onError(String error) {
        Log.d("RoomClientSocketIO", "an Error occured : " + error);
	}

	/**
	 * Carries 0 as the message object; the handler is checked again at run time like the other
	 * posts.
	 */
	public void notifyConnect() {
		if (mHandler != null) {			
			mHandler.post(new Runnable() {
				@Override
				public void run() {				
					if (mHandler != null) {
	                    sendMessage(DEFINE.MESSAGE_ROOM_SERVER_ONCONNECT, 0);
					}
				}
			});
		}
	}
	
	/**
	 * The poll senders do nothing and log nothing while offline.
	 */
	public void sendPollAdd(final String userNo, final String pollNo) {
		if( isConnect() ) {
			initPacket();
			putString("cmd", "addpoll");
    		putString("userno", userNo);
    		putString("pollno", pollNo);
    		prepareSend();
    		sendPacket();
		}
	}
	
	public void sendPollAnswer(final String userNo, final String pollNo) {
		if( isConnect() ) {
			initPacket();
			putString("cmd", "answerpoll");
    		putString("userno", userNo);
    		putString("pollno", pollNo);
    		prepareSend();
    		sendPacket();
		}
	}
	
	public void sendPollEnd(final String userNo, final String pollNo) {
		if( isConnect() ) {
			initPacket();
			putString("cmd", "endpoll");
    		putString("userno", userNo);
    		putString("pollno", pollNo);
    		prepareSend();
    		sendPacket();
		}
	}
	
	public void sendPollShowResult(final String userNo, final String pollNo) {
		if( isConnect() ) {
			initPacket();
			putString("cmd", "showpollresult");
    		putString("userno", userNo);
    		putString("pollno", pollNo);
    		prepareSend();
    		sendPacket();
		}
	}
	
	/**
	 * state and time go out as JSON numbers, not text.
	 */
	public void sendSyncPlay(int state, int time) {
		if( isConnect() ) {
			initPacket();
			putString("cmd", "syncplay");
    		putInt("state", state);
    		putInt("time", time);
    		prepareSend();
    		sendPacket();
		}		
	}

	/**
	 * status is stored as a JSON number while userno stays text.
	 */
	public void sendSetMyStatus(String userId, String userNo, int status) {
    	if (isConnect()){    		
    		initPacket();
    		putString("cmd", "setmystatus");
    		putString("userno", userNo);
    		putInt("status", status);
    		prepareSend();
    		sendPacket();
    	} else {
    		Log.i("RoomClient", "Offline");
    	}				
	}
}
