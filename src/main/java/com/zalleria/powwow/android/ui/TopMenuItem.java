/*
 * Pairs a menu title with a drawable resource id for one TopMenuListAdapter row.
 */
package com.zalleria.powwow.android.ui;

public class TopMenuItem {
	public String mTitle;
	public int mImgResId;
	
	public TopMenuItem(String mTitle, int mImgResId) {
		super();
		this.mTitle = mTitle;
		this.mImgResId = mImgResId;
	}
}
