/*
 * ImageButton with a setAlphaImage method that hands the value to ImageView.setImageAlpha, so only
 * the drawn image turns translucent while the button's background keeps its own opacity.
 */
package com.zalleria.powwow.android.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageButton;

/**
 * ImageButton whose image can be drawn translucent.
 */
public class AlphaImageButton extends ImageButton {

	public AlphaImageButton(Context context) {
		super(context);
	}

	public AlphaImageButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public AlphaImageButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * alpha 0 (transparent) to 255 (opaque).
	 */
	public void setAlphaImage(int alpha) {
		setImageAlpha(alpha);
	}
}
