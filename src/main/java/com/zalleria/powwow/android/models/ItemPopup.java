/*
 * Holds one popup entry: an image, name, id and info from the constructor, plus an onoff flag that
 * starts false.
 */
package com.zalleria.powwow.android.models;

import android.graphics.drawable.Drawable;

public class ItemPopup {
	public String mName = "";
	public String mId = "";
	public String mInfo = "";
	public boolean onoff = false;
		
	public Drawable mImg;

	public ItemPopup( Drawable img, String name, String id, String info ) {
		mImg = img;
		mName = name;
		mId = id;
		mInfo = info;
	}
}
