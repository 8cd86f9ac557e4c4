package com.zalleria.powwow.android.ui.widget;

import android.widget.ImageView;

/**
 * An image view with its "off" and "on" image resources.
 */
public class ViewData {
	public ImageView v;
	public int off;
	public int on;

	public ViewData(ImageView v, int off, int on) {
		this.v = v;
		this.off = off;
		this.on = on;
	}
}
