/*
 * Fills its bounds with alternating white and light gray squares, white in the top-left corner, so
 * that translucent colors drawn over it show how see-through they are; the color picker draws it
 * under its alpha bar.
 */
package com.zalleria.powwow.android.ui.widget;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

/**
 * Gray and white checkerboard drawn behind translucent colors, squares of rectangleSize px.
 */
public class AlphaPatternDrawable extends Drawable {

	private final int rectangleSize;
	private final Paint paint = new Paint();
	private final Paint paintWhite = new Paint();
	private final Paint paintGray = new Paint();

	public AlphaPatternDrawable(int rectangleSize) {
		// Kept at 1 px or more so the column and row divisions in draw never divide by zero.
		this.rectangleSize = Math.max(1, rectangleSize);
		paintWhite.setColor(0xffffffff);
		paintGray.setColor(0xffcbcbcb);
	}

	@Override
	public void draw(Canvas canvas) {
		Rect b = getBounds();
		// Ceiling division keeps a partial last square: a 53 px width with 5 px squares gives (53
		// + 4) / 5 = 11 columns, and the Math.min below clips the last one to 3 px.
		int cols = (b.width() + rectangleSize - 1) / rectangleSize;
		int rows = (b.height() + rectangleSize - 1) / rectangleSize;
		Rect r = new Rect();
		for (int y = 0; y < rows; y++) {
			for (int x = 0; x < cols; x++) {
				r.left = b.left + x * rectangleSize;
				r.top = b.top + y * rectangleSize;
				r.right = Math.min(r.left + rectangleSize, b.right);
				r.bottom = Math.min(r.top + rectangleSize, b.bottom);
				canvas.drawRect(r, ((x + y) % 2 == 0) ? paintWhite : paintGray);
			}
		}
	}

	@Override
	public void setAlpha(int alpha) {
		paint.setAlpha(alpha);
	}

	@Override
	public void setColorFilter(ColorFilter cf) {
		paintWhite.setColorFilter(cf);
		paintGray.setColorFilter(cf);
	}

	@Override
	public int getOpacity() {
		return PixelFormat.OPAQUE;
	}
}
