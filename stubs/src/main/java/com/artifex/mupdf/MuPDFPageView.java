// Stand-in for MuPDF's com.artifex.mupdf.MuPDFPageView as this app's viewer uses it (the MuPDF
// viewer library is not available; only the members this app uses).
package com.artifex.mupdf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.PointF;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.zalleria.powwow.android.pdf.PDFManager;
import com.zalleria.powwow.android.ui.OpContentView;

/**
 * One page: an OpContentView (the app's ink overlay, an ImageView) that shows the drawn page and,
 * after it, the ink. Its base size fits the page into the reader view; the reader view lays it
 * out larger when zoomed, and the ink is drawn at that zoom.
 */
public class MuPDFPageView extends ViewGroup {
    private final MuPDFCore core;
    private final Point parentSize;
    private final OpContentView contentView;
    private Point size;

    public MuPDFPageView(Context context, PDFManager docManager, MuPDFCore core, Point parentSize) {
        super(context);
        this.core = core;
        this.parentSize = parentSize;
        contentView = new OpContentView(context, docManager);
        contentView.setScaleType(ImageView.ScaleType.FIT_XY);
        contentView.setZoomView(this);
        addView(contentView);
    }

    /** Draws page (of the given size in points) at the size that fits the reader view. */
    public void setPage(int page, PointF pageSize) {
        float fit = Math.min(parentSize.x / pageSize.x, parentSize.y / pageSize.y);
        size = new Point(Math.max(1, (int) (pageSize.x * fit)), Math.max(1, (int) (pageSize.y * fit)));
        contentView.setPageNumber(page);
        contentView.setSourceScale(1f);
        contentView.setMinimumSize(size);
        Bitmap bitmap = core.drawPage(page, size.x, size.y, 0, 0, size.x, size.y);
        contentView.setImageBitmap(bitmap);
        contentView.calcScale(size.x, size.y);
        requestLayout();
    }

    public OpContentView getContentView() {
        return contentView;
    }

    /** The page's size at zoom 1. */
    Point getBaseSize() {
        return size;
    }

    /** Redraws the ink from the page's stored content. */
    void redraw() {
        contentView.invalidateWithRedraw(true);
        invalidate();
    }

    void releaseResources() {
        contentView.setImageBitmap(null, true);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int w = MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.EXACTLY || size == null
                ? MeasureSpec.getSize(widthMeasureSpec) : size.x;
        int h = MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.EXACTLY || size == null
                ? MeasureSpec.getSize(heightMeasureSpec) : size.y;
        setMeasuredDimension(w, h);
        contentView.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        contentView.layout(0, 0, r - l, b - t);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        float zoom = size != null ? (float) getWidth() / size.x : 1f;
        contentView.onDrawQuadTo(canvas, zoom, this);
    }
}
