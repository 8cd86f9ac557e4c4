package com.zalleria.powwow.android.ui.widget;

import android.widget.ImageView;

/**
 * An image view with its "off" and "on" image resources.
 */
public class ViewData {
	public ImageView imageView;
	public int off;
	public int on;

	public ViewData(ImageView imageView, int off, int on) {
		this.imageView = imageView;
		this.off = off;
		this.on = on;
	}
}
