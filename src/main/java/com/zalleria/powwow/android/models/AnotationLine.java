/*
 * Serializable stroke record: the points of a drawn line, plus the colour and width copied from a
 * DataLine, drawn anti-aliased as a stroke.
 */
package com.zalleria.powwow.android.models;

import android.graphics.Paint;

import java.io.Serializable;
import java.util.ArrayList;

public class AnotationLine implements Serializable {
	private static final long serialVersionUID = 1L;
	
	public boolean antiAlias = true;
    public ArrayList<PointF> mDrawing = null;
	public int color;
	public float width;
	public Paint.Style style;

	/**
	 * The point list is kept by reference, not copied.
	 */
	public AnotationLine(ArrayList<PointF> mDrawing, DataLine line) {
		this.mDrawing = mDrawing;
		this.antiAlias = true;
		this.color = line.mColor;
		this.width = line.mWidth;
		this.style = Paint.Style.STROKE;
	}
}
