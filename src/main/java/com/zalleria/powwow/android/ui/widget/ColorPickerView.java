/*
 * Lets the user pick an ARGB color by touch on three panels laid out in onSizeChanged: a
 * saturation/value square, a hue bar on its right and an alpha bar under both. A press selects the
 * panel under it, and moveTo maps that press and every later position to a clamped 0..1 fraction
 * of that panel's area. The fields alpha, hue, sat and val hold the whole color; onDraw rebuilds
 * the square's and alpha bar's shaders from them on each draw.
 */
package com.zalleria.powwow.android.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ComposeShader;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Color picker: a saturation/value square, a hue bar to its right and an alpha bar below. The
 * color is kept as alpha + HSV; getColor returns it as ARGB.
 */
public class ColorPickerView extends View {

	public interface OnColorChangedListener {
		public void onColorChanged(int color);
	}

	/**
	 * touchPanel keeps the panel chosen at ACTION_DOWN, so a drag that wanders off that panel
	 * still changes the same component.
	 */
	private static final int PANEL_NONE = 0, PANEL_SAT_VAL = 1, PANEL_HUE = 2, PANEL_ALPHA = 3;

	private OnColorChangedListener listener;

	private int alpha = 0xff;
	/**
	 * With value 0 the starting color is opaque black whatever the hue and saturation.
	 */
	private float hue = 360f;
	private float sat = 0f;
	private float val = 0f;

	private final float density;
	private final float barWidth;
	private final float spacing;

	private final RectF satValRect = new RectF();
	private final RectF hueRect = new RectF();
	private final RectF alphaRect = new RectF();

	private final Paint satValPaint = new Paint();
	private final Paint huePaint = new Paint();
	private final Paint alphaPaint = new Paint();
	private final Paint markerPaint = new Paint();
	private final Paint borderPaint = new Paint();
	private AlphaPatternDrawable alphaPattern;

	private int touchPanel = PANEL_NONE;

	public ColorPickerView(Context context) {
		this(context, null);
	}

	public ColorPickerView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public ColorPickerView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		density = context.getResources().getDisplayMetrics().density;
		// Sizes are density-scaled dp: at density 2 the bars are 48 px wide and the panels 16 px
		// apart.
		barWidth = 24 * density;
		spacing = 8 * density;
		markerPaint.setStyle(Paint.Style.STROKE);
		markerPaint.setStrokeWidth(2 * density);
		markerPaint.setColor(0xffffffff);
		markerPaint.setAntiAlias(true);
		borderPaint.setStyle(Paint.Style.STROKE);
		borderPaint.setColor(0xff6e6e6e);
	}

	public void setOnColorChangedListener(OnColorChangedListener listener) {
		this.listener = listener;
	}

	public int getColor() {
		return Color.HSVToColor(alpha, new float[] { hue, sat, val });
	}

	public void setColor(int color) {
		setColor(color, false);
	}

	/**
	 * With callback set, the listener hears the new color.
	 */
	public void setColor(int color, boolean callback) {
		// Values are stored without a redraw check or range check; the listener hears them only
		// when callback is true, so plain setColor from code is not echoed back.
		float[] hsv = new float[3];
		Color.colorToHSV(color, hsv);
		alpha = Color.alpha(color);
		hue = hsv[0];
		sat = hsv[1];
		val = hsv[2];
		if (callback && listener != null) {
			listener.onColorChanged(getColor());
		}
		invalidate();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		float left = getPaddingLeft(), top = getPaddingTop();
		float right = w - getPaddingRight(), bottom = h - getPaddingBottom();
		// Alpha bar takes the bottom strip, the hue bar the right strip above it, and the square
		// the rest. Example at density 1, 300 by 300 px, no padding: alpha spans y 276..300, hue x
		// 276..300 and y 0..268, square 0..268 both ways.
		alphaRect.set(left, bottom - barWidth, right, bottom);
		hueRect.set(right - barWidth, top, right, alphaRect.top - spacing);
		satValRect.set(left, top, hueRect.left - spacing, alphaRect.top - spacing);
		alphaPattern = new AlphaPatternDrawable((int) (5 * density));
		alphaPattern.setBounds(Math.round(alphaRect.left), Math.round(alphaRect.top), Math.round(alphaRect.right), Math.round(alphaRect.bottom));
		// 361 evenly spaced stops run from hue 360 at the top down to 0 at the bottom, the same
		// direction moveTo and the hue marker use.
		int[] hues = new int[361];
		for (int i = 0; i <= 360; i++) {
			hues[i] = Color.HSVToColor(new float[] { 360 - i, 1f, 1f });
		}
		huePaint.setShader(new LinearGradient(hueRect.left, hueRect.top, hueRect.left, hueRect.bottom, hues, null, Shader.TileMode.CLAMP));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// Nothing is drawn until onSizeChanged has given the square a positive size.
		if (satValRect.width() <= 0 || satValRect.height() <= 0)
			return;
		// saturation / value square for the current hue
		int hueColor = Color.HSVToColor(new float[] { hue, 1f, 1f });
		Shader valShader = new LinearGradient(satValRect.left, satValRect.top, satValRect.left, satValRect.bottom, 0xffffffff, 0xff000000, Shader.TileMode.CLAMP);
		Shader satShader = new LinearGradient(satValRect.left, satValRect.top, satValRect.right, satValRect.top, 0xffffffff, hueColor, Shader.TileMode.CLAMP);
		// Multiplying a white-to-black vertical gradient by a white-to-hue horizontal one gives
		// white top-left, the pure hue top-right and black along the bottom, matching sat on x and
		// value on y.
		satValPaint.setShader(new ComposeShader(valShader, satShader, PorterDuff.Mode.MULTIPLY));
		canvas.drawRect(satValRect, satValPaint);
		canvas.drawRect(satValRect, borderPaint);
		float sx = satValRect.left + sat * satValRect.width();
		float sy = satValRect.top + (1f - val) * satValRect.height();
		canvas.drawCircle(sx, sy, 5 * density, markerPaint);

		// hue bar
		canvas.drawRect(hueRect, huePaint);
		canvas.drawRect(hueRect, borderPaint);
		// Hue 360 sits at the top and 0 at the bottom; hue 180 puts the marker at mid-height.
		float hy = hueRect.top + (360f - hue) * hueRect.height() / 360f;
		canvas.drawRect(hueRect.left, hy - density, hueRect.right, hy + density, markerPaint);

		// alpha bar over the checkerboard
		if (alphaPattern != null)
			alphaPattern.draw(canvas);
		int opaque = Color.HSVToColor(new float[] { hue, sat, val });
		// Runs from the current color fully opaque on the left to the same color fully transparent
		// on the right, over the checkerboard.
		alphaPaint.setShader(new LinearGradient(alphaRect.left, alphaRect.top, alphaRect.right, alphaRect.top, opaque, opaque & 0x00ffffff, Shader.TileMode.CLAMP));
		canvas.drawRect(alphaRect, alphaPaint);
		canvas.drawRect(alphaRect, borderPaint);
		// Alpha 255 places the marker at the left edge and 0 at the right edge.
		float ax = alphaRect.left + (0xff - alpha) * alphaRect.width() / 0xff;
		canvas.drawRect(ax - density, alphaRect.top, ax + density, alphaRect.bottom, markerPaint);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		float x = event.getX(), y = event.getY();
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			if (satValRect.contains(x, y))
				touchPanel = PANEL_SAT_VAL;
			else if (hueRect.contains(x, y))
				touchPanel = PANEL_HUE;
			else if (alphaRect.contains(x, y))
				touchPanel = PANEL_ALPHA;
			else
				touchPanel = PANEL_NONE;
			// fall through: the press itself picks a color
		case MotionEvent.ACTION_MOVE:
			// ACTION_DOWN reaches here through the fall-through; returning true only when the
			// press hit a panel keeps later MOVE and UP events coming to this view.
			if (moveTo(x, y)) {
				if (listener != null)
					listener.onColorChanged(getColor());
				invalidate();
			}
			return touchPanel != PANEL_NONE;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			// The release point is applied once more before touchPanel resets, so even a tap
			// without movement reports the color at both press and release.
			boolean handled = moveTo(x, y);
			if (handled) {
				if (listener != null)
					listener.onColorChanged(getColor());
				invalidate();
			}
			touchPanel = PANEL_NONE;
			return handled;
		}
		return super.onTouchEvent(event);
	}

	private boolean moveTo(float x, float y) {
		switch (touchPanel) {
		case PANEL_SAT_VAL:
			// Clamping pins an out-of-panel drag to the edge: a touch 50 px right of the square
			// still gives sat 1.
			sat = clamp((x - satValRect.left) / satValRect.width());
			val = 1f - clamp((y - satValRect.top) / satValRect.height());
			return true;
		case PANEL_HUE:
			hue = 360f - 360f * clamp((y - hueRect.top) / hueRect.height());
			return true;
		case PANEL_ALPHA:
			// Example: a touch three quarters of the way across gives 255 - round(191.25) = 64.
			alpha = 0xff - Math.round(0xff * clamp((x - alphaRect.left) / alphaRect.width()));
			return true;
		default:
			return false;
		}
	}

	private static float clamp(float v) {
		return v < 0 ? 0 : (v > 1 ? 1 : v);
	}
}
