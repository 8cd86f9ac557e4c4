/*
 * Serializable room-to-server mapping: room id, server address, port as a string, and protocol.
 */
package com.zalleria.android.wenote.client.model;

import java.io.Serializable;

public class RoomSvrInfo implements Serializable {
	private static final long serialVersionUID = -5141063991488202349L;

	public String roomid;
	public String svrip;
	public String portno;
	public String protocol;
}
