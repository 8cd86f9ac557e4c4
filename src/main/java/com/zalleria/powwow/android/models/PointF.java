package com.zalleria.powwow.android.models;

import java.io.Serializable;

/**
 * A drawing point that can be written with ObjectOutputStream as part of AnotationLine
 * (android.graphics.PointF is not Serializable).
 */
public class PointF implements Serializable {
	private static final long serialVersionUID = 1L;

	public float x;
	public float y;

	public PointF(float x, float y) {
		this.x = x;
		this.y = y;
	}
}
