/*
 * Mutable pen and drawing state; the copy constructor duplicates all twelve fields, and the
 * setters pack RGB plus an alpha percent into one ARGB int.
 */
package com.zalleria.android.wenote.client.model;

public class PenSetting {

    public int menuselect;
    public int pen_color;
    public int pen_width;
    public int eraser_width;
    public int memo_color;
    public int mypen_color;
    public int mypen_width;
    public int color;
    public int line_width;
    public int m_shape;
    public int alpha_width;
    public int stamp_kind;
    
    public PenSetting() {
    }
    
    public PenSetting(PenSetting pen) {
		this.menuselect = pen.menuselect;
		this.pen_color = pen.pen_color;
		this.pen_width = pen.pen_width;
		this.eraser_width = pen.eraser_width;
		this.memo_color = pen.memo_color;
		this.mypen_color = pen.mypen_color;
		this.mypen_width = pen.mypen_width;
		this.color = pen.color;
		this.line_width = pen.line_width;
		this.m_shape = pen.m_shape;
		this.alpha_width = pen.alpha_width;
		this.stamp_kind = pen.stamp_kind;
	}

	public void setPen(int r, int g, int b, int width, int alphaPercent) {
		// Alpha percent scales to 0-255 with integer division before the shift: 50 gives
		// 50*255/100 = 127, so r=255, g=0, b=0 yields 0x7FFF0000. Components are expected in
		// 0-255, since larger values spill into the next byte.
		this.pen_color = alphaPercent*255/100<<24 
			| r << 16 | g << 8 | b;
		this.pen_width = width;
	}

    public void setMyPen(int r, int g, int b, int width, int alphaPercent) {
		// Same packing as setPen.
		this.mypen_color = alphaPercent*255/100<<24
			| r << 16 | g << 8 | b;
		this.mypen_width = width;
	}
}
