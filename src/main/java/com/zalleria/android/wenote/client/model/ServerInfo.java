/*
 * Serializable server endpoint of protocol, address and port, with the port kept as a string.
 */
package com.zalleria.android.wenote.client.model;

import java.io.Serializable;

public class ServerInfo implements Serializable {
	private static final long serialVersionUID = 5598831824424700211L;
	
	public String protocol;
	public String svrip;
	public String portno;
}
