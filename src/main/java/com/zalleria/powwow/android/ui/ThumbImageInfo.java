/*
 * Holds one thumbnail's id, data string, checked state, bitmap and image view, with plain getters
 * and setters.
 */
package com.zalleria.powwow.android.ui;

import android.graphics.Bitmap;
import android.widget.ImageView;

public class ThumbImageInfo {
	private long imageId;
	private String data;
	private boolean checked;
	private ImageView imageView;
	private Bitmap bitmap;
	
	/**
	 * This overload stores the view, read back with getImageView, and leaves the bitmap unchanged.
	 */
	public void setBitmap(ImageView bitmap) {
		this.imageView = bitmap;
	}
	
	public void setBitmap(Bitmap bitmap) {
		this.bitmap = bitmap;
	}
	
	public Bitmap getBitmap() {
		return bitmap;
	}
	
	public ImageView getImageView() {
		return imageView;
	}	

	public long getId() {
		return imageId;
	}
	
	public void setId(long id) {
		this.imageId = id;
	}

	public String getData() {
		return data;
	}
	
	public void setData(String data) {
		this.data = data;
	}

	public boolean getCheckedState() {
		return checked;
	}
	
	public void setCheckedState(boolean state) {
		this.checked = state;
	}

}
