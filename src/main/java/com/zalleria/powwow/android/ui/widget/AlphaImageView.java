/*
 * ImageView with a setAlphaImage method that hands the value to ImageView.setImageAlpha, so only
 * the drawn image turns translucent while any background set on the view stays as it is.
 */
package com.zalleria.powwow.android.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * ImageView whose image can be drawn translucent.
 */
public class AlphaImageView extends ImageView {

	public AlphaImageView(Context context) {
		super(context);
	}

	public AlphaImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public AlphaImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * alpha 0 (transparent) to 255 (opaque).
	 */
	public void setAlphaImage(int alpha) {
		setImageAlpha(alpha);
	}
}
