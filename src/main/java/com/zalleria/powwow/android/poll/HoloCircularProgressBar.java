/*
 * Draws a progress ring: onDraw strokes a full background circle, then an arc from the top
 * sweeping clockwise by the progress. setProgress and the two color setters change the state and
 * call invalidate so the ring redraws. Both paints share one stroke width, set in the constructor.
 */
package com.zalleria.powwow.android.poll;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * A ring that fills clockwise from the top with the progress (0..1) over a background ring.
 */
public class HoloCircularProgressBar extends View {

	private final Paint backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF circleBounds = new RectF();
	private float progress = 0f;

	public HoloCircularProgressBar(Context context) {
		this(context, null);
	}

	public HoloCircularProgressBar(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public HoloCircularProgressBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		// 10 dp in pixels; density 2 gives a 20 px stroke.
		float strokeWidth = 10 * context.getResources().getDisplayMetrics().density;
		backgroundPaint.setStyle(Paint.Style.STROKE);
		backgroundPaint.setStrokeWidth(strokeWidth);
		backgroundPaint.setColor(0x88ffffff);
		progressPaint.setStyle(Paint.Style.STROKE);
		progressPaint.setStrokeWidth(strokeWidth);
		progressPaint.setColor(0xff00b446);
	}

	/**
	 * progress 0 (empty) to 1 (full); values outside are clamped.
	 */
	public void setProgress(float progress) {
		// Clamped to 0..1, so 1.3 becomes 1 and -0.2 becomes 0.
		this.progress = Math.max(0f, Math.min(1f, progress));
		invalidate();
	}

	public void setProgressColor(int color) {
		progressPaint.setColor(color);
		invalidate();
	}

	public void setProgressBackgroundColor(int color) {
		backgroundPaint.setColor(color);
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// A stroke is centered on the oval's edge, so insetting by half its width keeps the whole
		// ring inside the view.
		float inset = progressPaint.getStrokeWidth() / 2;
		float size = Math.min(getWidth(), getHeight());
		// Largest centered square, inset. A 200x100 view with a 20 px stroke has size 100 and
		// bounds (60,10)-(140,90).
		circleBounds.set((getWidth() - size) / 2 + inset, (getHeight() - size) / 2 + inset,
				(getWidth() + size) / 2 - inset, (getHeight() + size) / 2 - inset);
		canvas.drawArc(circleBounds, 0, 360, false, backgroundPaint);
		// -90 degrees is the top; progress 0.25 sweeps 90 degrees, ending at the right.
		canvas.drawArc(circleBounds, -90, progress * 360, false, progressPaint);
	}
}
