/*
 * Serializable invitation record of string fields plus a private selected flag, false by default
 * and changed only through its accessors.
 */
package com.zalleria.android.wenote.client.model;

import java.io.Serializable;

public class InvitedData implements Serializable {
	private static final long serialVersionUID = -5141063991488202349L;
	
	public String inviteno;
	public String roomid;
	public String roomtitle;
	public String fromuserid;
	public String fromusernm;
	public String connectcode;
	public String attended;
	public String cdatetime;
	
	private boolean selected;
	
	public boolean isAttended() {
		// Attended only when attended is exactly "1"; attended must be non-null.
		return attended.equals("1");
	}

	public boolean isSelected() {
		return selected;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}
}
