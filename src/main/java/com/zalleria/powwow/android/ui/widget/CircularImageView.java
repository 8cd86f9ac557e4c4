/*
 * Limits the normal ImageView drawing to a circle centred in the padded area, so anything outside
 * that circle is left undrawn.
 */
package com.zalleria.powwow.android.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * ImageView that shows its image cut to the largest circle that fits the view (avatars).
 */
public class CircularImageView extends ImageView {

	private final Path clipPath = new Path();

	public CircularImageView(Context context) {
		super(context);
	}

	public CircularImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CircularImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int width = getWidth() - getPaddingLeft() - getPaddingRight();
		int height = getHeight() - getPaddingTop() - getPaddingBottom();
		// For a padded area of 100 by 60 px the radius is 30, so the circle spans the full height
		// and leaves 20 px empty on each side.
		float radius = Math.min(width, height) / 2f;
		clipPath.reset();
		clipPath.addCircle(getPaddingLeft() + width / 2f, getPaddingTop() + height / 2f, radius, Path.Direction.CW);
		// Saving and restoring the canvas confines the clip to this view's image drawing, so it
		// does not carry over to later drawing on the same canvas.
		canvas.save();
		canvas.clipPath(clipPath);
		super.onDraw(canvas);
		canvas.restore();
	}
}
