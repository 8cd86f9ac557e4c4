/*
 * Serializable room description held mostly as strings; protocol defaults to https, chatopt,
 * dcodeopt and groupno to "0", thumbnail and picture to empty.
 */
package com.zalleria.android.wenote.client.model;

import java.io.Serializable;

public class RoomInfo implements Serializable {
	private static final long serialVersionUID = -5141063991488202349L;
	
	public String roomid;
	public String svrip;
	public int portno;
	public String userid;
	public String userno;
	public String usernm;
	public String title;
	public String category;
	public String type;
	public String cdatetime;
	public String udatetime;
	public String passwdreq;
	public String secretfile;
	
	public String thumbnail = "";
	public String deviceinfo;
	public String protocol = "https";
	
	public String chatopt = "0";
	public String dcodeopt = "0";
	
	public String picture = "";
	public String groupno = "0";
	
	public boolean isPasswdReq() {
		// Any value other than "0" means a password is needed, and passwdreq must be non-null;
		// isSecretFile follows the same rule.
		return !passwdreq.equals("0");
	}
	
	public boolean isSecretFile() {
		return !secretfile.equals("0");
	}

	@Override
	public String toString() {
		return String.format("title=%s, chatopt=%s, dcodeopt=%s", title, chatopt, dcodeopt);
	}

}
