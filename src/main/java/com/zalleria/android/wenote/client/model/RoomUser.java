/*
 * Serializable room participant. The int flags master, creator, online and guest count as set only
 * when equal to 1, and status 1 or 2 marks single mode or away.
 */
package com.zalleria.android.wenote.client.model;

import java.io.Serializable;

public class RoomUser implements Serializable {
	private static final long serialVersionUID = -5141063991488202349L;
	
	public String userno;
	public String usernm;
	public String userid;
	public int master;
	public int creator;
	public int online;
	public int guest;
	public int status;
	
	public boolean selected;
	public int ord;
	
	
	public RoomUser(String userno, String userid, String usernm, int master, int creator, int online, int ord, int guest) {
		// A null userno becomes empty and a null name falls back to userid; selected starts false
		// and status 0, so the user is neither away nor in single mode.
		this.userno = (userno == null) ? "" : userno;
		this.usernm = (usernm == null) ? userid : usernm;
		this.userid = userid;
		this.master = master;
		this.creator = creator;
		this.online = online;
		this.selected = false;
		this.ord = ord;
		this.guest = guest;
		this.status = 0;
	}
	
	public boolean isCreator() {
		return this.creator == 1;
	}
	public boolean isMasetr() {
		return this.master == 1;
	}
	public boolean isOnline() {
		return this.online == 1;
	}
	public boolean isGuest() {
		return this.guest == 1;
	}
	public boolean isAway() {
		return this.status == 2;
	}
	public boolean isSingleMode() {
		return this.status == 1;
	}
}
