/*
 * Serializable set of endpoints: poll, init, main, extra, room, file and voice. Each one is
 * described by a protocol, address, port and base URL. Only the init endpoint has defaults, plain
 * http on port 80 with base URL /v1; the rest stay null or 0 until assigned.
 */
package com.zalleria.android.wenote.client.model;

import java.io.Serializable;

public class ServerInfos implements Serializable {
	private static final long serialVersionUID = 5598831824424700211L;
	
	public String server_api_poll_protocol;
	public String server_api_poll_addr;
	public int server_api_poll_port;
	public String server_api_poll_baseurl;
	
	public String server_api_init_protocol = "http";
	public String server_api_init_addr = "ap1.example";
	public int server_api_init_port = 80;
	public String server_api_init_baseurl = "/v1";
	
	public String server_api_main_protocol;
	public String server_api_main_addr;
	public int server_api_main_port;
	public String server_api_main_baseurl;
	
	public String server_api_extra_protocol;
	public String server_api_extra_addr;
	public int server_api_extra_port;
	public String server_api_extra_baseurl;
	
	public String server_room_protocol;
	public String server_room_addr;
	public int server_room_port;
	public String server_room_baseurl;
	
	public String server_file_protocol;
	public String server_file_addr;
	public int server_file_port;
	public String server_file_baseurl;
	
	public String server_voice_protocol;
	public String server_voice_addr;
	public int server_voice_port;
	public String server_voice_baseurl;
}
