/*
 * Plain holder for authentication and user string fields, all defaulting to "", plus a helper that
 * takes the last path segment of currentDir.
 */
package com.zalleria.powwow.android.models;

public class AuthData {
	public String auth_token = "";
	public String auth_token_expire = "";
	public String auth_token_secret = "";
	
	public String result = "";
	public String sugar_token = "";
	
	public String user_fullname = "";
	public String user_type = "";
	public String user_uniqid = "";
	public String user_username = "";
	
	public String currentDir = "";
	
	public String limit = "";
	public String usage = "";
	
	public String u_data = "";
	
	
	public AuthData() {
		;
	}
	
	/**
	 * Returns the text after the last "/"; for example "/root/17" gives "17". With no slash, or
	 * when currentDir is "", it returns "".
	 */
	public String getFolderRefData() {
		String idx="";
		int pos = currentDir.lastIndexOf("/");
		if(pos>=0) {
			idx = currentDir.substring(pos+1, currentDir.length());
		}
		
		return idx;
	}
}
