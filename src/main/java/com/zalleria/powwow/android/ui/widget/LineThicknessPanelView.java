/*
 * Renders a preview of a pen stroke for the current color and thickness. It draws a filled border
 * rectangle, an optional AlphaPatternDrawable on top, an optional filled circle and an S-shaped
 * curve built from two quadratic segments. All coordinates are given in dp and multiplied by the
 * screen density. onSizeChanged must run before onDraw, because it builds bounds from the padding
 * and places the pattern. The setters store a value and call invalidate so the next draw picks it
 * up.
 */
package com.zalleria.powwow.android.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

public class LineThicknessPanelView extends View {
	private Paint		backgroundPaint;	
	private Paint		strokePaint;
	
	/**
	 * Static, so every instance shares the value last written by init.
	 */
	private static float density = 1;
	
	private RectF	bounds;
	private RectF	innerBounds;
	
	private AlphaPatternDrawable alphaPattern;
	
	private int		borderColor = 0xFF6E6E6E;
	private int		color = 0xFF000000; 
	private boolean	useAlphaPattern = true;
	private boolean	useColorCircle = true;
	
	/**
	 * Stroke width in dp; onDraw multiplies it by density, so 2.0 at density 2 gives a 4 px line.
	 */
	float			thickness = 2.0f;
	
	public LineThicknessPanelView(Context context) {
		this(context, null);
	}

	public LineThicknessPanelView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public LineThicknessPanelView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}
	
	private void init() {
		backgroundPaint = new Paint();
		strokePaint = new Paint();
		density = getContext().getResources().getDisplayMetrics().density;
	}
	
	@Override
	 protected void onDraw(Canvas canvas) {
		
		// draw border			
		float strokeWidth = thickness * density;
		// The whole padded area is filled with the border color. The pattern drawn next is inset
		// one pixel on each side (see updateInnerBounds), so it sits on top of this fill.
		backgroundPaint.setColor(borderColor);
		canvas.drawRect(bounds, backgroundPaint);
		if(alphaPattern != null) {			
			alphaPattern.draw(canvas);
		}
		
		strokePaint.setColor(color);
		
		// draw circle
		Path path = new Path();
		// dX is the running x position in dp. With the circle it sits at (30,20) with radius 15
		// and dX becomes 45; the curve then starts at x 75 and ends at x 195. Without the circle
		// the curve starts at x 60 and ends at x 180.
		float dX = 30;
		if(useColorCircle) {
			path.addCircle(dX * density, 20 * density, 15 * density, Path.Direction.CW);
			strokePaint.setStyle(Paint.Style.FILL);
			strokePaint.setAntiAlias(true);
			canvas.drawPath(path, strokePaint);
			dX += 15;
		}
		
		// Reusing the path for the curve needs this reset; otherwise the circle would be stroked
		// again with the curve.
		path.reset();
		
		// draw curve
		dX += 30;
		path.moveTo(dX * density, 20 * density);	// left point 
		dX += 30;
		path.quadTo(dX * density, 10 * density, (dX + 30) * density, 25 * density);
		
		// draw curve
		dX += 30;
		// The first segment bends up (control y 10) and this one bends down (control y 35), which
		// gives the S shape. It ends back at y 20.
		path.quadTo((dX + 30) * density, 35 * density, (dX + 60) * density, 20 * density);
		// strokePaint is shared with the circle fill, so its style has to switch from FILL to
		// STROKE on every draw.
		strokePaint.setStyle(Paint.Style.STROKE);
		strokePaint.setStrokeCap(Paint.Cap.ROUND);
		strokePaint.setStrokeWidth(strokeWidth);
		strokePaint.setAntiAlias(true);
		canvas.drawPath(path, strokePaint);
    }
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		
		// The size part of each spec is taken whatever its mode, so the view fills the space its
		// parent offers.
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int height = MeasureSpec.getSize(heightMeasureSpec);
		setMeasuredDimension(width, height);
	}
	
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// Bounds are the content area inside the padding; onDraw reads them.
		bounds = new RectF();
		bounds.left = getPaddingLeft();
		bounds.right = w - getPaddingRight();
		bounds.top = getPaddingTop();
		bounds.bottom = h - getPaddingBottom();
		
		updateInnerBounds();
	}
	
	private void updateInnerBounds() {
		// Inset by one pixel so the pattern leaves the outermost pixel of the border fill
		// uncovered.
		float left = bounds.left + 1;
		float top = bounds.top + 1;
		float bottom = bounds.bottom - 1;
		float right = bounds.right - 1;
		innerBounds = new RectF(left, top, right, bottom);
		if(useAlphaPattern) {
			// The pattern is built with a value of 5 dp converted to pixels; at density 2 this
			// passes 10.
			alphaPattern = new AlphaPatternDrawable((int) (5 * density));
			alphaPattern.setBounds(Math.round(innerBounds.left), Math.round(innerBounds.top), Math.round(innerBounds.right), Math.round(innerBounds.bottom));
		}else {
			alphaPattern = null;
		}
	}
	
	public void setColor(int newColor) {
		color = newColor;
		invalidate();
	}
	
	public void setThickness(float newthickness) {
		thickness = newthickness;
		invalidate();
	}
	
	public int getColor() {
		return color;
	}
	
	/**
	 * Only the colour is stored; the new border is painted on the next draw.
	 */
	public void setBorderColor(int borderColor) {
		this.borderColor = borderColor;
		invalidate();
	}
	
	public int getBorderColor() {
		return borderColor;
	}
	
	public void setUseAlphaPattern(boolean useAlphaPattern) {
		this.useAlphaPattern = useAlphaPattern;
		// This reads bounds, so before the view has been sized it is left to onSizeChanged.
		if(bounds != null) {
			updateInnerBounds();
		}
		invalidate();
	}
	
	/**
	 * Hiding the circle moves the curve 45 dp to the left (see onDraw).
	 */
	public void setUseColorCircle(boolean useColorCircle) {
		this.useColorCircle = useColorCircle;
		invalidate();
	}
}
