/*
 * Serializable group member holding user number, id, name and an ord value; the constructor stores
 * all four arguments unchanged.
 */
package com.zalleria.android.wenote.client.model;

import java.io.Serializable;

public class GroupUser implements Serializable {
	private static final long serialVersionUID = -5141063991488202349L;

	public String userno;
	public String userid;
	public String usernm;
	public int ord;

	public GroupUser(String userno, String userid, String usernm, int ord) {
		this.userno = userno;
		this.userid = userid;
		this.usernm = usernm;
		this.ord = ord;
	}
}
