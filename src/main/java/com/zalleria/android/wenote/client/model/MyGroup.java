/*
 * Serializable group membership record; isAdmin is true only when adminflag is exactly "1", and
 * adminflag must be non-null.
 */
package com.zalleria.android.wenote.client.model;

import java.io.Serializable;

public class MyGroup implements Serializable {
	private static final long serialVersionUID = -5141063991488202349L;
	
	public String groupno;
	public String groupid;
	public String groupnm;
	public String enddate;
	public String displaynm;
	public String adminflag;
	
	public boolean isAdmin() {
		return adminflag.equals("1");
	}
}
