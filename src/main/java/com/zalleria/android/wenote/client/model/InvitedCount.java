/*
 * Serializable invitation counts kept as strings; getBadgeCount parses unread, so unread must hold
 * a decimal integer.
 */
package com.zalleria.android.wenote.client.model;

import java.io.Serializable;

public class InvitedCount implements Serializable {
	private static final long serialVersionUID = -5141063991488202349L;
	
	public String total;
	public String unread;
	
	public int getBadgeCount() {
		return Integer.parseInt(unread);
	}
}
