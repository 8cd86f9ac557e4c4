/*
 * Serializable user record held as strings and converted by getters.
 */
package com.zalleria.android.wenote.client.model;

import java.io.Serializable;

public class User implements Serializable {
	private static final long serialVersionUID = 5598831824424700211L;
	
	public String update;
	public String usernm;
	public String wmc;
	public String userno;
	public String wcs;
	public String ip;
	public String email;
	public String avpersonal;
	public String updateurl;
	
	public String filesizelimit;
	
	public boolean isUpdate() {
		// Update is flagged unless update contains "0" anywhere: "1" gives true, "10" gives false.
		return !this.update.contains("0");
	}
	
	public long getFilesizelimit() {
		// Parses to long, so filesizelimit must hold a decimal integer; avPersonal below needs a
		// non-null avpersonal.
		return Long.parseLong(this.filesizelimit);
	}
	
	public boolean avPersonal() {
		return this.avpersonal.equals("1");
	}
}
