/*
 * Holds the drawing-tool state for annotating a document. That state is the selected tool,
 * index-based size and color choices, the PenSetting built from them, and the paints and two
 * stroke buffers used while a stroke is in progress. init must run first: it creates tempPaint and
 * penSetting and pushes the current index choices into that setting, and most setters and the
 * lineSetting methods dereference both. A stroke starts with a lineSetting call, which builds
 * singleLine in view-mapped coordinates and tempLine further multiplied by a zoom scale;
 * insertPoint then appends to both, and drawPath renders tempLine. The calcScale family stores
 * factors between view pixels and a fixed reference size, and PenState reports the active pen.
 */
package com.zalleria.powwow.android.ui;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.util.Log;
import android.view.View;

import com.zalleria.android.wenote.client.model.PenSetting;
import com.zalleria.powwow.android.models.DataLine;
import com.zalleria.powwow.android.pdf.PDFManager;
import com.zalleria.powwow.android.util.ActionRecorder;

public class Painter {
	/* Tool (0: hand, 3: highlight, 4: pen, 5: eraser, 6: laser) */
	public static final int MENU_HAND = 0;
	public static final int MENU_HPEN = 3;
	public static final int MENU_PEN = 4;
	public static final int MENU_ERASER = 5;
	public static final int MENU_LASER = 6;
	/**
	 * Current tool, one of the MENU_ constants; the is...Mode helpers and the View-taking
	 * lineSetting overloads all branch on this field.
	 */
	public int MenuState = MENU_HAND;

	/**
	 * True for every tool that draws a stroke, so only MENU_HAND or an unknown value returns
	 * false.
	 */
	public static boolean isDrawingMode(int menuState) {
		return menuState == MENU_PEN || menuState == MENU_HPEN || menuState == MENU_ERASER || menuState == MENU_LASER;
	}

	/**
	 * Indexed by PenColorState; setPenColorState copies the chosen entry into
	 * penSetting.pen_color.
	 */
	private final int[] penColorPalette = new int[] {
		0xffcc0101,
		0xffe45d03,
		0xff65b506,
		0xff0e6fd3,
		0xff670acf,
		0xffffdc00
	};

	/**
	 * Indexed by PenSizeState and also by HPenSizeState, so highlighter widths come from this same
	 * table; values are truncated to int when stored in penSetting.
	 */
	private final float[] penSizes = {1, 4, 8, 12, 16};
	private final float[] eraserSizes = {2, 8, 16, 24, 32};

	/**
	 * Same RGB values as penColorPalette but with alpha 0x66, so a highlight stroke is partly
	 * transparent; indexed by HighColorState.
	 */
	private final int[] highlightColors = {
		0x66cc0101,
		0x66e45d03,
		0x6665b506,
		0x660e6fd3,
		0x66670acf,
		0x66ffdc00
	};

	/**
	 * Stays null until init or setPen(PenSetting) runs, and every getter and setter that touches
	 * pen fields dereferences it.
	 */
	private PenSetting penSetting = null;	
	private final PDFManager docManager;
	public Painter(PDFManager docManager) {
		this.docManager = docManager;
	}

	private Paint tempPaint		= null;

	/**
	 * Filled by calcScale(int, int) to convert screen pixels to reference units, for example
	 * 1024/2048 = 0.5 for a 2048-pixel-wide landscape screen.
	 */
	private float newFixedScaleX	= 1;
	private float newFixedScaleY	= 1;
	/**
	 * -9999 marks "not yet computed"; isScaled compares against it to tell whether calcScale(int,
	 * int) has run.
	 */
	private float newOrgScaleX		= -9999;
	private float newOrgScaleY		= -9999;
	/**
	 * Set with orgWidthScale by calcOrgScaleForWidth and used by getFixedScale to turn a screen
	 * width back into reference units.
	 */
	private float inverseWidthScale = 1;
	private float fixedScaleX		= 1;
	private float fixedScaleY		= 1;
	private float orgWidthScale = 1;
	private float orgScaleX		= 1;
	private float orgScaleY		= 1;

	/**
	 * singleLine keeps points mapped only by the org scale, while tempLine holds the same points
	 * also multiplied by the caller's zoom scale and is the one drawPath renders.
	 */
	private DataLine singleLine	= null;
	private Paint linePaint = new Paint();
	private DataLine tempLine	= null;
	
	/* Menu option State */
	public int PenSizeState = 1;
	public int HPenSizeState = 4;
	public int EraserSizeState = 4;
	
	public int PenColorState = 0;
	public int HighColorState = 0;
	
	
	public DataLine getSingle() {
		return singleLine;
	}
	public DataLine getTemp() {
		return tempLine;
	}
	
	public int getPenSizeState() {
		return PenSizeState;
	}

	public int getHPenSizeState() {
		return HPenSizeState;
	}

	public int getEraserSizeState() {
		return EraserSizeState;
	}

	public int getPenColorState() {
		return PenColorState;
	}

	public int getHighColorState() {
		return HighColorState;
	}

	public int getPenColor() {
		return penSetting.pen_color;
	}
	
	public int getPenSize() {
		return penSetting.pen_width;
	}

	public int getEraserSize() {
		return penSetting.eraser_width;
	}
	
	/**
	 * Example: state 2 looks up penSizes[2] = 8, so pen_width becomes 8.
	 */
	public void setPenSizeState(int state) {
		penSetting.pen_width = (int) penSizes[state];
		PenSizeState = state;
	}

	/**
	 * Sets both the pen and the "my" pen width to the raw value, without changing PenSizeState.
	 */
	public void setPenSize(int penSize) {
		penSetting.pen_width = penSize;
		penSetting.mypen_width = penSize;
	}
	
	/**
	 * The highlighter width is kept in mypen_width and looked up in penSizes; state 4 gives 16.
	 */
	public void setHPenSizeState(int state) {
		penSetting.mypen_width = (int) penSizes[state];
		HPenSizeState = state;
	}

	public void setEraserSizeState(int state) {
		penSetting.eraser_width = (int) eraserSizes[state];
		EraserSizeState = state;
	}
	
	public void setEraserSize(int size) {
		penSetting.eraser_width = size;
	}
	
	public void setPenColorState(int state) {
		penSetting.pen_color = penColorPalette[state];
		PenColorState = state;
	}

	public void setPenColor(int color) {
		penSetting.pen_color = color;
		penSetting.mypen_color = color;
	}
	
	public void setHighColorState(int state) {
		penSetting.mypen_color = highlightColors[state];
		HighColorState = state;
	}

	public void setPen(PenSetting setting) {
		// Stores a new PenSetting built from the argument, so later changes made through this
		// Painter go to that new object rather than to the caller's.
		penSetting = new PenSetting(setting);
	}

	public PenSetting getPen() {
		return penSetting;
	}

	public void setPen(int r, int g, int b, int width, int alphaPercent) {
		penSetting.setPen(r, g, b, width, alphaPercent);
	}

	public void setMyPen(int r, int g, int b, int width, int alphaPercent) {
		penSetting.setMyPen(r, g, b, width, alphaPercent);
	}

	/**
	 * Records the active pen on rec and, when docManager reports authority and forceSend is false,
	 * also sends it through docManager. The values come from penSetting, not from the index
	 * tables. In eraser mode both colors are 0 and both widths are eraser_width.
	 */
	public void PenState(boolean forceSend, ActionRecorder rec) {
		int PenColor = penColorPalette[PenColorState];
		int HColor = highlightColors[HighColorState];
		int PenSize = (int) penSizes[PenSizeState];
		int HSize = (int) penSizes[HPenSizeState];
		int ESize = (int) eraserSizes[EraserSizeState];
		
		int pen_color = penSetting.pen_color;
		int pen_width = penSetting.pen_width;
		int mypen_color = penSetting.mypen_color;
		int mypen_width = penSetting.mypen_width;
		int eraser_width = penSetting.eraser_width;

		if(isEraserMode()) {
			rec.PenState(0, 0, eraser_width, eraser_width, docManager.getStampKind());
		} else {
			rec.PenState(pen_color, mypen_color, pen_width, mypen_width, docManager.getStampKind());
		}
		
		if(docManager.isAuthority() && forceSend == false) {
			if(isEraserMode()) {
				docManager.sendPenSetting(0, 0, eraser_width, eraser_width, docManager.getStampKind());
			} else {
				docManager.sendPenSetting(pen_color, mypen_color, pen_width, mypen_width, docManager.getStampKind());
			}
		}
	}
	
	/**
	 * Copies tempLine's color and width into tempPaint, so tempLine must already be set by a
	 * lineSetting call.
	 */
	public void setTempPaint() {
		tempPaint.setAntiAlias(true);
		tempPaint.setColor(tempLine.mColor);
		tempPaint.setStyle(Paint.Style.STROKE);
		tempPaint.setStrokeWidth(tempLine.mWidth);
		tempPaint.setStrokeCap(Paint.Cap.ROUND);
	}
	
	/**
	 * Recomputes the stroke width from tempLine's stored width through getOrgWidth and the given
	 * zoom. Example: width 8, orgWidthScale 2, scale 1.5 gives 24. It returns null before init.
	 */
	public Paint getTempPaint(float scale) {
		if(tempPaint != null && tempLine != null) {
			tempPaint.setStrokeWidth(getOrgWidth(tempLine.mWidth)*scale);
		}
		return tempPaint;
	}
	
	/**
	 * Re-applies every stored index through its setter, rebuilding penSetting's colors and widths
	 * from the tables.
	 */
	public void setData() {
		setPenSizeState(PenSizeState);
		setHPenSizeState(HPenSizeState);
		setEraserSizeState(EraserSizeState);
		setPenColorState(PenColorState);
		setHighColorState(HighColorState);
	}
	
	public void init() {
		tempPaint   = new Paint(Paint.ANTI_ALIAS_FLAG);
		penSetting = new PenSetting();
		setData();
	}
	
	/**
	 * Draws the in-progress stroke with tempPaint; tempLine and tempPaint must both exist.
	 */
	public void drawPath(Canvas canvas) {
		Log.d("Painter::drawPath()", "path : " + tempLine.path.isEmpty());
		Log.d("Painter::drawPath()", "Color : " + tempPaint.getColor() + ", width : " + tempPaint.getStrokeWidth());
		canvas.drawPath(tempLine.path, tempPaint);
	}
	
	public void drawPath(Canvas canvas, Path path) {
		canvas.drawPath(path, tempPaint);
	}

	public void drawPath(Canvas canvas, Path path, Paint paint, float scaleX) {
		canvas.drawPath(path, paint);
	}

	/**
	 * Maps view pixels to a reference size of 1024x748 in landscape or 768x1004 otherwise. A
	 * square view takes the portrait branch, and a zero width or height divides by zero.
	 */
	public void calcScale(View view) {
		if(view.getWidth() > view.getHeight()) {
			fixedScaleX = (float)1024/view.getWidth();
			fixedScaleY = (float)748/view.getHeight();
		}
		else {
			fixedScaleX = (float)768/view.getWidth();
			fixedScaleY = (float)1004/view.getHeight();
		}
	}
	
	/**
	 * Computes both directions at once. Example: a 2048x1496 landscape screen gives newFixedScale
	 * 0.5 by 0.5 and newOrgScale 2 by 2, after which isScaled returns true.
	 */
	public void calcScale(int screenWidth, int screenHeight) {
		if(screenWidth > screenHeight) {
			newFixedScaleX = (float)1024/screenWidth;
			newFixedScaleY = (float)748/screenHeight;
			newOrgScaleX = (float) screenWidth / 1024;
			newOrgScaleY = (float) screenHeight / 748;
		}
		else {
			newFixedScaleX = (float)768/screenWidth;
			newFixedScaleY = (float)1004/screenHeight;
			newOrgScaleX = (float) screenWidth / 768;
			newOrgScaleY = (float) screenHeight / 1004;
		}
	}

	/**
	 * Landscape scales by width over 1024. The other branch scales by height over 768, so a
	 * 1536x2048 portrait screen gives orgWidthScale about 2.67 and inverseWidthScale 0.375.
	 */
	public void calcOrgScaleForWidth(int screenWidth, int screenHeight) {
		if(screenWidth > screenHeight) {
			orgWidthScale = (float) screenWidth / 1024;
			inverseWidthScale = (float) 1024 / screenWidth;
		}
		else {
			orgWidthScale = (float) screenHeight / 768;
			inverseWidthScale = (float) 768 / screenHeight;
		}
	}

	/**
	 * Inverse of calcScale(View): reference units times orgScale gives view pixels, for example x
	 * = 512 on a 2048-wide landscape view maps to 1024.
	 */
	public void calcOrgScale(View view) {
		if(view.getWidth() > view.getHeight()) {
			orgScaleX = (float) view.getWidth() / 1024;
			orgScaleY = (float) view.getHeight() / 748;
		}
		else {
			orgScaleX = (float) view.getWidth() / 768;
			orgScaleY = (float) view.getHeight() / 1004;
		}
	}

	public float getOrgWidth() {
		// Returns 0 when no stroke has been started.
		return tempLine != null ? getOrgWidth(tempLine.mWidth) : 0;
	}

	public float getOrgWidth(float penwidth) {
		return orgScaleX < orgScaleY ? penwidth*orgWidthScale : penwidth*orgWidthScale;
	}

	/**
	 * The int cast truncates, so width 5 with fixedScaleX 0.5 gives 2, not 3.
	 */
	public int getFixedWidth(int penwidth) {
		return (int)(penwidth*fixedScaleX);
	}

	public float getFixedScale(float penwidth) {
		return penwidth*inverseWidthScale;
	}

	public float getOrgScale(float penwidth) {
		return penwidth*orgWidthScale;
	}

	public float getFixedX(float x) {
		return x*fixedScaleX;
	}
	
	public float getFixedY(float y) {
		return y*fixedScaleY;
	}

	public float getOrgX(float x) {
		return x*orgScaleX;
	}
	
	public float getOrgY(float y) {
		return y*orgScaleY;
	}

	/**
	 * Converts a reference-space point to view space and appends it to singleLine only; tempLine
	 * is left unchanged.
	 */
	public void insertPoint(View view, float tempX, float tempY) {
		tempX = getOrgX(tempX);
		tempY = getOrgY(tempY);
		singleLine.insertPoint(tempX, tempY);
	}
	
	/**
	 * Appends the mapped point to singleLine and the same point times scale to tempLine, keeping
	 * both buffers in step. penMode is not read.
	 */
	public void insertPoint(View view, int penMode, float tempX, float tempY, float scale) {
		float orgX = getOrgX(tempX);
		float orgY = getOrgY(tempY);
		singleLine.insertPoint(orgX, orgY);
		tempLine.insertPoint(orgX*scale, orgY*scale);
	}
	
	/**
	 * Starts empty stroke buffers at (0, 0) for the given mode. Clearing both xfermodes first
	 * stops an earlier eraser or laser CLEAR mode from carrying into a pen stroke. If penMode is
	 * none of the four drawing tools, singleLine and tempLine keep their previous objects.
	 */
	public void lineSetting(int penMode) {
		linePaint.setXfermode(null);
		tempPaint.setXfermode(null);
		
		if(penMode == MENU_PEN) {
			singleLine	= new DataLine(penSetting.pen_color, penSetting.pen_width, 0, 0);
			tempLine = new DataLine(penSetting.pen_color, penSetting.pen_width, 0, 0);
		}
		else if(penMode == MENU_HPEN) {
			singleLine	= new DataLine(penSetting.mypen_color, penSetting.mypen_width, 0, 0);
			tempLine = new DataLine(penSetting.mypen_color, penSetting.mypen_width, 0, 0);
		}
		else if(penMode == MENU_ERASER) {
			singleLine	= new DataLine(0, penSetting.eraser_width, 0, 0);
			tempLine = new DataLine(0, penSetting.eraser_width, 0, 0);
			linePaint.setAlpha(255);
			linePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
			tempPaint.setAlpha(255);
			tempPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
		}
		else if(penMode == MENU_LASER) {
			singleLine	= new DataLine(0, penSetting.pen_width, 0, 0);
			tempLine = new DataLine(0, penSetting.pen_width, 0, 0);
			linePaint.setAlpha(0);
			linePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
			tempPaint.setAlpha(0);
			tempPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
		}
		
		linePaint.setAntiAlias(true);
		linePaint.setColor(singleLine.mColor);
		linePaint.setStyle(Paint.Style.STROKE);
		linePaint.setStrokeWidth(singleLine.mWidth);

		setTempPaint();
	}

	/**
	 * Like lineSetting(int) but starts the stroke at the mapped touch point, and picks the tool
	 * from MenuState rather than from the penMode argument. Only singleLine gets the first point
	 * inserted here.
	 */
	public void lineSetting(View view, int penMode, float tempX, float tempY, float scale) {
		float orgX = getOrgX(tempX);
		float orgY = getOrgY(tempY);

		linePaint.setXfermode(null);
		tempPaint.setXfermode(null);

		if (isPenMode()) {
			singleLine = new DataLine(penSetting.pen_color, penSetting.pen_width, orgX, orgY);
			tempLine = new DataLine(penSetting.pen_color, penSetting.pen_width * scale, orgX * scale, orgY * scale);
		} else if (isHPenMode()) {
			singleLine = new DataLine(penSetting.mypen_color, penSetting.mypen_width, orgX, orgY);
			tempLine = new DataLine(penSetting.mypen_color, penSetting.mypen_width * scale, orgX * scale, orgY * scale);
		} else if (isEraserMode()) {
			singleLine = new DataLine(0, penSetting.eraser_width, orgX, orgY);
			tempLine = new DataLine(0, penSetting.eraser_width * scale, orgX * scale, orgY * scale);
			linePaint.setAlpha(0);
			linePaint.setAlpha(255);
			linePaint.setDither(true);
			linePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
			tempPaint.setAlpha(255);
			tempPaint.setDither(true);
			tempPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
		} else if (isLaserMode()) {
			singleLine = new DataLine(0, penSetting.pen_width, orgX, orgY);
			tempLine = new DataLine(0, penSetting.pen_width * scale, orgX * scale, orgY * scale);
			linePaint.setAlpha(0);
			linePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
			tempPaint.setAlpha(0);
			tempPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
		}
		singleLine.insertPoint(orgX, orgY);

		linePaint.setAntiAlias(true);
		linePaint.setColor(singleLine.mColor);
		linePaint.setStyle(Paint.Style.STROKE);
		linePaint.setStrokeWidth(singleLine.mWidth);

		setTempPaint();
	}

	/**
	 * Unlike lineSetting, takes already-converted coordinates: orgX and orgY seed singleLine,
	 * while tempX and tempY seed tempLine unchanged. Only the width is multiplied by scale. Eraser
	 * and laser both use eraser_width here.
	 */
	public void lineSettingOrg(View view, float tempX, float tempY, float orgX, float orgY, float scale) {
		int PenColor = penColorPalette[PenColorState];
		int HColor = highlightColors[HighColorState];
		int PenSize = (int)penSizes[PenSizeState];
		int HSize = (int)penSizes[HPenSizeState];
		int ESize = (int)eraserSizes[EraserSizeState];
		int pen_color = penSetting.pen_color;
		int pen_width = penSetting.pen_width;
		int mypen_color = penSetting.mypen_color;
		int mypen_width = penSetting.mypen_width;
		int eraser_width = penSetting.eraser_width;

		linePaint.setXfermode(null);
		tempPaint.setXfermode(null);

		if(isPenMode()) {
			singleLine	= new DataLine(pen_color, pen_width, orgX, orgY);
			tempLine = new DataLine(pen_color, pen_width*scale, tempX, tempY);
		}
		else if(isHPenMode()) {
			singleLine	= new DataLine(mypen_color, mypen_width, orgX, orgY);
			tempLine = new DataLine(mypen_color, mypen_width*scale, tempX, tempY);
		}
		else if(isEraserMode()) {
			singleLine	= new DataLine(0, eraser_width, orgX, orgY);
			tempLine = new DataLine(0, eraser_width*scale, tempX, tempY);
			linePaint.setAlpha(255);
			linePaint.setDither(true);
			linePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
			tempPaint.setAlpha(255);
			tempPaint.setDither(true);
			tempPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
		}
		else if(isLaserMode()) {
			singleLine	= new DataLine(0, eraser_width, orgX, orgY);
			tempLine = new DataLine(0, eraser_width*scale, tempX, tempY);
			linePaint.setAlpha(0);
			linePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
			tempPaint.setAlpha(0);
			tempPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
		}
		singleLine.insertPoint(orgX, orgY);

		linePaint.setAntiAlias(true);
		linePaint.setColor(singleLine.mColor);
		linePaint.setStyle(Paint.Style.STROKE);
		linePaint.setStrokeWidth(singleLine.mWidth);

		tempPaint.setAntiAlias(true);
		tempPaint.setColor(tempLine.mColor);
		tempPaint.setStyle(Paint.Style.STROKE);
		tempPaint.setStrokeWidth(tempLine.mWidth);
		tempPaint.setStrokeCap(Paint.Cap.ROUND);
	}

	public float getNewFixedX(float x) {
		return x*newFixedScaleX;
	}

	public float getNewFixedY(float y) {
		return y*newFixedScaleY;
	}

	/**
	 * True only after calcScale(int, int) has replaced both -9999 markers.
	 */
	public boolean isScaled() {
		return (newOrgScaleX != -9999) && (newOrgScaleY != -9999);
	}

	public float getNewOrgX(float x) {
		return x*newOrgScaleX;
	}

	public float getNewOrgY(float y) {
		return y*newOrgScaleY;
	}

	/**
	 * Any int is accepted; a value outside the MENU_ constants makes every is...Mode check false.
	 */
	public void setMenuState(int menuState) {
		MenuState = menuState;
	}

	public int getMenuState() {
		return MenuState;
	}

	public boolean isHandMode() {
		return getMenuState() == MENU_HAND;
	}

	public boolean isPenMode() {
		return getMenuState() == MENU_PEN;
	}

	public boolean isHPenMode() {
		return getMenuState() == MENU_HPEN;
	}

	public boolean isEraserMode() {
		return getMenuState() == MENU_ERASER;
	}

	public boolean isLaserMode() {
		return getMenuState() == MENU_LASER;
	}

}
