/*
 * Freehand line: a Path begun at the first point, its colour and width, and a running bounding
 * box.
 */
package com.zalleria.powwow.android.models;

import android.graphics.Path;

public class DataLine {
	public Path path;
	public int mColor;
	public float mWidth;
	public float sx;
	public float sy;
	public float ex;
	public float ey;

	public DataLine(int color, float width, float x, float y) {
		this.path = new Path();
		this.mColor = color;
		this.mWidth = width;
		this.path.moveTo(x, y);
		this.sx = x;
		this.sy = y;
		this.ex = x;
		this.ey = y;
	}

	/**
	 * Extends the path and widens the box; for example, a start at (5,5) then the point (2,9)
	 * gives sx 2, sy 5, ex 5 and ey 9.
	 */
	public void insertPoint(float x, float y) {
		this.path.lineTo(x, y);
		if (this.sx > x)
			this.sx = x;
		if (this.sy > y)
			this.sy = y;
		if (this.ex < x)
			this.ex = x;
		if (this.ey < y)
			this.ey = y;
	}
}
