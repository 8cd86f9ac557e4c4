/*
 * Login response fields defaulting to empty strings except avpersonal; avPersonal treats null as
 * false and needs exactly "1".
 */
package com.zalleria.android.wenote.client.model;

public class LoginResult {
	public boolean update = false;
	public String username = "";
	public String wmc = "";
	public String userno = "";
	public String wcs = "";
	public String ip = "";
	public String email = "";
	public String avpersonal;
	public boolean avPersonal() {
		return (avpersonal != null && avpersonal.equals("1"));
	}
}
