/*
 * Shows a page image with a freehand annotation layer on top, and turns touch input or incoming
 * network packets into strokes, laser-cursor moves and eraser passes. LineEventNew (and
 * draw/setInitEvent) convert pointer positions into page coordinates using the image matrix read
 * by calculate(). They then feed touch_start, touch_move and touch_up, which grow the live mPath
 * and the content manager's current point list. Finishing a stroke calls saveDrawLine, which
 * commits the points and paints them into cachedBitmap. DrawLine and MoveCursor send each step to
 * the action recorder, and to peers when this device has authority. The onBegan, onMoved, onCursor
 * and onEnded packet handlers replay the same touch_* steps, and the caller draws everything
 * through onDrawQuadTo(Canvas, float, View).
 */
package com.zalleria.powwow.android.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.MotionEventCompat;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.zalleria.android.wenote.client.model.PacketData;
import com.zalleria.powwow.android.DEFINE;
import com.zalleria.powwow.android.R;
import com.zalleria.powwow.android.app.GlobalApps;
import com.zalleria.powwow.android.models.DataContent;
import com.zalleria.powwow.android.models.PointF;
import com.zalleria.powwow.android.pdf.ContentManager;
import com.zalleria.powwow.android.pdf.DocumentManager;
import com.zalleria.powwow.android.pdf.PDFManager;
import com.zalleria.powwow.android.util.ActionRecorder;
import com.zalleria.powwow.android.util.Utils;

import java.util.ArrayList;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every GestureDetector callback below returns false or does nothing, so a detector using this
 * listener consumes no events.
 */
public class OpContentView extends ImageView implements GestureDetector.OnGestureListener
{
    /**
     * Each constructor casts the given DocumentManager to PDFManager, so passing any other
     * implementation throws ClassCastException at construction.
     */
    private final PDFManager mDocManager;
    private final ActionRecorder mActionRecorder;
    /**
     * Set by setSourceScale to the reciprocal of the source scale. onDrawQuadTo multiplies it by
     * the zoom factor to get scale.
     */
    public float mSourceScale;
    /**
     * calculate() reads this matrix: index 0 and 4 are the x and y scale, and index 2 and 5 are
     * the x and y translation of the page image inside the view.
     */
    public Matrix matrix = new Matrix();
    public Matrix savedMatrix = new Matrix();
    protected int mPageNumber;
    private GlobalApps mApps = null;
    /**
     * Position of the page image's top-left corner in view pixels, copied from the matrix
     * translation on each calculate().
     */
    private float globalX;
    private float globalY;
    /**
     * Size of the page image after matrix scaling, used by getPdfViewRectF.
     */
    private float scaledWidth;
    private float scaledHeight;
    private int imageWidth;
    private int imageHeight;
    /**
     * Only DestroyBitmap touches this bitmap, recycling it and dropping the reference.
     */
    private Bitmap over = null;
    /**
     * Raised by onBegan and cleared by onEnded and the erase methods. While it is false,
     * touch_move and touch_up rebuild mPath from the stored points instead of extending it
     * incrementally.
     */
    private boolean isDraw = false;
    /**
     * Allocated as nine zeros in init and refreshed by calculate(). Every screen-to-page
     * conversion divides by element 0, so calculate() has to have run with a real matrix first.
     */
    private float[] matrixValues = null;
    /**
     * Offscreen layer holding finished strokes for this page. It is built by makeDrawBitmap and
     * recycled by releaseCachedBitmap.
     */
    Bitmap cachedBitmap = null;
    /**
     * False means cachedBitmap must be rebuilt from stored content before the next composite in
     * onDrawQuadTo(Canvas, float, View).
     */
    boolean initialDrawingIsPerformed = false;
    float screenWidth;
    float screenHeight;
    float globalScale;
    /**
     * Bound to the current cachedBitmap. Eraser segments and committed strokes are painted here.
     */
    Canvas cacheCanvas = null;
    /**
     * mPath is the live stroke in view pixels (scale applied). mPathForEraser holds one eraser
     * segment at a time in unscaled units.
     */
    private final Path mPath = new Path();
    private final Path mPathForEraser = new Path();


    /**
     * Each of the three constructors resolves the document manager and its action recorder before
     * init(), because init and later calls depend on both.
     */
    public OpContentView(Context context, AttributeSet set, int defStyle, DocumentManager docManager)
    {
        super(context, set, defStyle);

        mDocManager = (PDFManager) docManager;
        mActionRecorder = mDocManager.getActionRecorder();

        init();
    }

    public OpContentView(Context context, AttributeSet set, DocumentManager docManager)
    {
        super(context, set);

        mDocManager = (PDFManager) docManager;
        mActionRecorder = mDocManager.getActionRecorder();

        init();
    }

    public OpContentView(Context context, DocumentManager docManager)
    {
        super(context);

        mDocManager = (PDFManager) docManager;
        mActionRecorder = mDocManager.getActionRecorder();

        init();
    }

    /**
     * Page numbers here are zero-based relative to network packets: the packet handlers accept a
     * packet only when its page equals this value plus one.
     */
    public void setPageNumber(int pageNumber)
    {
        Log.d("OpContentView", "Page Number " + pageNumber);
        mPageNumber = pageNumber;
    }

    public int getPageNumber()
    {
        return mPageNumber;
    }

    public void setDraw(boolean isDraw)
    {
        this.isDraw = isDraw;
    }

    /**
     * Nearly every document-manager and content-manager call passes this flag, so offline and
     * online sessions keep separate drawing state.
     */
    private boolean isOffline()
    {
        return Utils.mApps.isOfflineMode();
    }


    /**
     * The eraser paint uses PorterDuff CLEAR, so anything drawn with it resets pixels to fully
     * transparent. makeDrawBitmap uses it to wipe the cache when the page has no annotations.
     */
    public void init()
    {
        this.matrixValues = new float[9];

        mApps = Utils.mApps;

        initialDrawingIsPerformed = false;

        mEraser.setColor(Color.TRANSPARENT);
        mEraser.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        mEraser.setStyle(Paint.Style.FILL);
    }

    /**
     * Requires a drawable to be set, since it reads its intrinsic size. Example: intrinsic width
     * 600 with matrix x scale 2 gives scaledWidth 1200 and globalScale 2. The document manager
     * then recomputes its scales from this view.
     */
    public void calculate()
    {
        this.imageWidth = this.getDrawable().getIntrinsicWidth();
        this.imageHeight = this.getDrawable().getIntrinsicHeight();
        this.matrix.getValues(this.matrixValues);
        this.globalX = this.matrixValues[2];
        this.globalY = this.matrixValues[5];
        this.scaledWidth = this.matrixValues[0] * this.imageWidth;
        this.scaledHeight = this.matrixValues[4] * this.imageHeight;
        screenHeight = this.getHeight();
        screenWidth = this.getWidth();
        globalScale = this.matrixValues[0];

        mDocManager.calcScale(this, isOffline());
        mDocManager.calcOrgScale(this, isOffline());
    }

    private ContentManager getContentManager()
    {
        return mDocManager.getContentManager(isOffline());
    }

    private ContentManager getContentManager(boolean offline)
    {
        return mDocManager.getContentManager(offline);
    }

    /**
     * Passing true drops the cached layer and clears initialDrawingIsPerformed, so the next
     * composite repaints every stored stroke. Passing false only schedules a repaint.
     */
    public void invalidateWithRedraw(boolean needRedraw)
    {
        if (needRedraw)
        {
            releaseCachedBitmap();
            initialDrawingIsPerformed = false;
        }
        invalidate();
    }

    /**
     * Also repaints the attached zoom view so a magnified copy stays in step with this page.
     */
    @Override
    public void invalidate()
    {
        super.invalidate();

        if (mZoomView != null)
            mZoomView.invalidate();
    }

    /**
     * Turns a page-relative x into unscaled units by removing the view's left edge and dividing by
     * the current scale. Example: x 300, left 100, scale 2 gives 100.
     */
    private float getRealX(float x)
    {
        return (x - this.getLeft()) / scale;
    }

    private float getRealY(float y)
    {
        return (y - this.getTop()) / scale;
    }

    /**
     * In laser mode only the shared cursor position moves. Otherwise a new mPath starts at the
     * point multiplied back by scale, and the first page-space point goes to the content manager.
     * Example: real x 100 at scale 2 starts the path at 200.
     */
    private void touch_start(float x, float y, float dx, float dy)
    {
        if (mDocManager.isLaserMode(isOffline()))
        {
            mDocManager.currentCursorX = x;
            mDocManager.currentCursorY = y;
        } else
        {
            float orgX = scaleX(x, scale);
            float orgY = scaleY(y, scale);

            mPath.reset();
            mPath.moveTo(orgX, orgY);
            mX = orgX;
            mY = orgY;

            getContentManager().addNewPoint(Utils.mApps.getFileNo(), getPageNumber(), dx, dy, isOffline());

            lastScale = scale;
        }
    }

    /**
     * Smooths the live stroke by curving toward the midpoint of the previous and new points.
     * Example: previous (10,10) and new (20,30) add a curve with control (10,10) ending at
     * (15,20).
     */
    private void touch_move(float x, float y, float dx, float dy)
    {
        if (mDocManager.isLaserMode(isOffline()))
        {
            mDocManager.currentCursorX = x;
            mDocManager.currentCursorY = y;
        } else
        {
            float orgX = scaleX(x, scale);
            float orgY = scaleY(y, scale);

            mPath.quadTo(mX, mY, (orgX + mX) / 2, (orgY + mY) / 2);

            // The eraser segment is built in unscaled units and drawn straight onto the cache
            // canvas. Its paint width factor is getScaleForWidth()/scale, which is 1 because
            // getScaleForWidth returns scale.
            if (mDocManager.isEraserMode(isOffline()))
            {
                mPathForEraser.reset();
                mPathForEraser.moveTo(mX / scale, mY / scale);
                mPathForEraser.quadTo(mX / scale, mY / scale, (orgX / scale + mX / scale) / 2, (orgY / scale + mY / scale) / 2);
                mPathForEraser.lineTo(orgX / scale, orgY / scale);
                cacheCanvas.drawPath(mPathForEraser, mDocManager.getTempPaint(getScaleForWidth() / scale, isOffline()));
            }

            mX = orgX;
            mY = orgY;

            getContentManager().addPoint(Utils.mApps.getFileNo(), getPageNumber(), dx, dy, isOffline());

            // A zoom change since the previous point, or remote drawing being off, makes the
            // incremental path invalid, so it is rebuilt from every stored point at the current
            // scale.
            if ((lastScale > 0 && lastScale != scale) || !isDraw)
                adjustPath();

            lastScale = scale;
        }
    }

    /**
     * In laser mode this writes -9999 to both shared cursor coordinates. Otherwise the stroke is
     * either rebuilt or closed with a straight segment to its last point.
     */
    private void touch_up()
    {
        if (mDocManager.isLaserMode(isOffline()))
        {
            mDocManager.currentCursorX = -9999;
            mDocManager.currentCursorY = -9999;
        } else
        {
            if ((lastScale > 0 && lastScale != scale) || !isDraw)
                adjustPath();
            else
                mPath.lineTo(mX, mY);

            lastScale = scale;
        }
    }

    /**
     * Throws away the uncommitted point list and the live path so a cancelled gesture leaves
     * nothing on the page. Laser mode has no stroke state to discard.
     */
    private void touch_cancel()
    {
        if (!mDocManager.isLaserMode(isOffline()))
        {
            getContentManager().clearPoint(Utils.mApps.getFileNo(), getPageNumber(), isOffline());
            if (mPath != null) mPath.reset();
        }
    }

    /**
     * Down position held back until the first accepted move, so a touch that never moves never
     * starts a stroke or sends a start message.
     */
    float eventStartDx;
    float eventStartDy;
    float eventStartRealX;
    float eventStartRealY;

    /**
     * Makes the event's x relative to the page by subtracting the page's left offset supplied by
     * the caller.
     */
    private float getX(float offsetX, float pageLeft)
    {
        return offsetX - pageLeft;
    }

    private float getY(float offsetY, float pageTop)
    {
        return offsetY - pageTop;
    }

    private float startX;
    private float startY;

    private float mX;
    private float mY;

    // NOTE : Motion
    private float lastX = 0;
    /**
     * Last page-relative pointer position. Pointer-down and cancel handling use it to close a
     * stroke when no fresh position is available.
     */
    private float lastY = 0;

    private static final int INVALID_POINTER_ID = -1;

    private int mActivePointerId = INVALID_POINTER_ID;

    /**
     * isMoveStart is true between a down and the first accepted move. isDrawing is true from that
     * move until the stroke is closed.
     */
    boolean isMoveStart = false;
    boolean isDrawing = false;

    public boolean isDrawing()
    {
        return isDrawing;
    }

    /**
     * Forgets the active pointer and any pending start without closing a stroke.
     */
    public void setInitEvent()
    {
        mActivePointerId = INVALID_POINTER_ID;
        isMoveStart = false;
    }

    /**
     * Closes an in-progress stroke when the event's acting pointer is the tracked one and the
     * stroke has started, then resets pointer tracking in every case.
     */
    public void setInitEvent(MotionEvent event, float pageLeft, float pageTop)
    {
        if (mDocManager.isPageMoving())
            return;

        int pointerIndex;
        float x, y;
        float dx, dy;

        int action = event.getAction();

        x = getX(event.getX(), pageLeft);
        y = getY(event.getY(), pageTop);
        // dx and dy use the matrix values from the previous calculate() call. The refresh below
        // only affects conversions made after it. Example: x = 250, globalX = 50,
        // matrixValues[0] = 2 gives dx = 100.
        dx = (x - globalX) / matrixValues[0];
        dy = (y - globalY) / matrixValues[0];
        calculate();

        // Extracts the pointer index packed into the action's high bits. Example: action 0x0106
        // (ACTION_POINTER_UP for index 1) masks to 0x0100 and shifts by 8 to give 1.
        int actionIndex = (action & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        if (isDrawing())
        {
            if (event.getPointerId(actionIndex) == mActivePointerId && !isMoveStart)
            {
                pointerIndex = event.findPointerIndex(mActivePointerId);
                x = getX(event.getX(pointerIndex), pageLeft);
                y = getY(event.getY(pointerIndex), pageTop);
                dx = (x - globalX) / matrixValues[0];
                dy = (y - globalY) / matrixValues[0];
                // touch_up must run before saveDrawLine so the path is closed before the points
                // are committed and cleared. DrawLine(2, ...) then reports the line end.
                touch_up();
                if (mDocManager.isLaserMode(isOffline()))
                    MoveCursor(-9999, -9999);
                else
                {
                    saveDrawLine();
                    DrawLine(2, dx, dy);
                }
                invalidateWithRedraw(false);
                lastX = x;
                lastY = y;
                mActivePointerId = INVALID_POINTER_ID;
                isDrawing = false;
            }

            if (isMoveStart)
                isMoveStart = false;
        }

        // Runs whether or not a stroke was closed, so the next event starts with no active
        // pointer.
        mActivePointerId = INVALID_POINTER_ID;
        isMoveStart = false;
    }

    // eraser
    private Paint mEraser = new Paint();

    /**
     * Move-only variant of the stroke logic without the 100 ms start gate. It returns false only
     * when a pending start has not moved off its down position; otherwise it returns true,
     * including while the page is moving.
     */
    public boolean draw(MotionEvent event, float pageLeft, float pageTop)
    {
        if (mDocManager.isPageMoving())
            return true;

        float x;
        float y;
        float dx;
        float dy;
        int pointerIndex;

        x = getX(event.getX(), pageLeft);
        y = getY(event.getY(), pageTop);

        float fx = getRealX(x);
        float fy = getRealY(y);

        dx = (x - globalX) / matrixValues[0];
        dy = (y - globalY) / matrixValues[0];
        calculate();

        // A pending start is emitted here. In drawing mode lineSettingOrg prepares the line,
        // DrawLine(ACTION_DOWN) sends the start (ACTION_DOWN is 0, the line-start action), and
        // touch_start opens the local path.
        if (isMoveStart)
        {
            if (eventStartRealX == fx && eventStartRealY == fy)
                return false;

            if (mDocManager.isLaserMode(isOffline()))
            {
                touch_start(eventStartRealX, eventStartRealY, mDocManager.getFixedX(eventStartDx, isOffline()), mDocManager.getFixedY(eventStartDy, isOffline()));
                MoveCursor(eventStartDx, eventStartDy);
            } else
            {
                mDocManager.lineSettingOrg(this, eventStartRealX, eventStartRealY, eventStartDx, eventStartDy, matrixValues[0], isOffline());
                DrawLine(MotionEvent.ACTION_DOWN, eventStartDx, eventStartDy);
                touch_start(fx, fy, mDocManager.getFixedX(eventStartDx, isOffline()), mDocManager.getFixedY(eventStartDy, isOffline()));
            }
        }
        isMoveStart = false;
        isDrawing = true;

        pointerIndex = event.findPointerIndex(mActivePointerId);
        if (mActivePointerId != INVALID_POINTER_ID && event.getPointerCount() > pointerIndex)
        {
            x = getX(event.getX(pointerIndex), pageLeft);
            y = getY(event.getY(pointerIndex), pageTop);

            float fx1 = getRealX(x);
            float fy1 = getRealY(y);

            if (mDocManager.isLaserMode(isOffline()))
            {
                touch_move(fx1, fy1, mDocManager.getFixedX(dx, isOffline()), mDocManager.getFixedY(dy, isOffline()));
                MoveCursor(dx, dy);
            } else
            {
                if (getContentManager().getCurrentPoints(Utils.mApps.getFileNo(), getPageNumber(), isOffline()) != null)
                {
                    // Batched samples are replayed in order so a fast stroke keeps its
                    // intermediate points. The event's current position goes through the else
                    // branch only when no batch exists.
                    if (event.getHistorySize() != 0)
                    {
                        for (int i = 0; i < event.getHistorySize(); i++)
                        {
                            float historicalX = getX(event.getHistoricalX(pointerIndex, i), pageLeft);
                            float historicalY = getY(event.getHistoricalY(pointerIndex, i), pageTop);

                            fx1 = getRealX(historicalX);
                            fy1 = getRealY(historicalY);

                            dx = (historicalX - globalX) / matrixValues[0];
                            dy = (historicalY - globalY) / matrixValues[0];

                            touch_move(fx1, fy1, mDocManager.getFixedX(dx, isOffline()), mDocManager.getFixedY(dy, isOffline()));
                            DrawLine(1, dx, dy);
                        }
                    } else
                    {
                        dx = (x - globalX) / matrixValues[0];
                        dy = (y - globalY) / matrixValues[0];

                        touch_move(fx1, fy1, mDocManager.getFixedX(dx, isOffline()), mDocManager.getFixedY(dy, isOffline()));
                        DrawLine(1, dx, dy);
                    }
                }
            }
        }

        lastX = x;
        lastY = y;

        invalidate();

        isMoveStart = false;
        return true;
    }

    /**
     * Timestamps in milliseconds. Of these, only mLastTouchDown is updated here, by setMoveStart,
     * and read by avDraw.
     */
    long mLastDrawEnd = 0x1FFFFFFF;
    long mLastMove = 0x1FFFFFFF;
    long mLastTouchDown = 0x1FFFFFFF;

    private ArrayList<Float> eventStartRealXs = new ArrayList<Float>();
    private ArrayList<Float> eventStartRealYs = new ArrayList<Float>();

    private void updateTimeLastTouchDown()
    {
        mLastTouchDown = new Date().getTime();
    }

    /**
     * Marks a gesture start as pending and stamps its time, which starts the avDraw delay.
     */
    private void setMoveStart()
    {
        isMoveStart = true;
        eventStartRealXs.clear();
        eventStartRealYs.clear();
        updateTimeLastTouchDown();
    }

    /**
     * True once at least 100 ms have passed since the last down. Example: down at 1000 ms gives
     * false for a move at 1060 and true at 1100.
     */
    private boolean avDraw()
    {
        long curTime = new Date().getTime();

        return (curTime - mLastTouchDown) >= 100;
    }

    private boolean mIsPenMode = false;

    /**
     * Only the first pointer's tool type is checked. The result is passed to the stamp rectangle
     * and cursor-y calculations.
     */
    public boolean isPenEvent(MotionEvent event)
    {
        return event.getToolType(0) == MotionEvent.TOOL_TYPE_STYLUS;
    }

    /**
     * Main touch entry point. It returns true for the page-moving early exit, for every move, and
     * for an up that closed a stroke. It returns false for down, pointer-down, cancel, unlisted
     * actions, and for an up after which no stroke ran.
     */
    public boolean LineEventNew(MotionEvent event, float pageLeft, float pageTop)
    {
        boolean sendEvent = true;
        int pointerIndex;
        float x;
        float y;
        float dx;
        float dy;

        if (mDocManager.isPageMoving())
            return true;

        // getActionMasked strips the pointer index so ACTION_POINTER_DOWN and ACTION_POINTER_UP
        // match their cases whichever finger acted.
        int action = MotionEventCompat.getActionMasked(event);
        x = getX(event.getX(), pageLeft);
        y = getY(event.getY(), pageTop);

        float fx = getRealX(x);
        float fy = getRealY(y);

        dx = (x - globalX) / matrixValues[0];
        dy = (y - globalY) / matrixValues[0];
        calculate();

        switch (action)
        {
            // A down records the start and waits. Nothing is drawn or sent until a move proves
            // this is a stroke and not a tap.
            case (MotionEvent.ACTION_DOWN):
                mIsPenMode = isPenEvent(event);

                if (!mDocManager.isLaserMode(isOffline()))
                {
                    dx = (x - globalX) / matrixValues[0];
                    dy = (y - globalY) / matrixValues[0];
                    lastX = x;
                    lastY = y;
                }
                eventStartRealX = fx;
                eventStartRealY = fy;
                eventStartDx = dx;
                eventStartDy = dy;
                // The first pointer becomes the tracked one. Its id, not its index, is stored
                // because indexes shift as other fingers come and go.
                mActivePointerId = event.getPointerId(0);

                setMoveStart();

                sendEvent = false;
                break;

            case (MotionEvent.ACTION_MOVE):
                pointerIndex = event.findPointerIndex(mActivePointerId);
                if (isMoveStart)
                {
                    // A pending start is accepted only after 100 ms, or sooner when the event
                    // batches at least two samples. Example: 40 ms after down with one batched
                    // sample, the move is ignored and the start stays pending.
                    if (!avDraw() && event.getHistorySize() < 2)
                        break;

                    // A move that still sits exactly on the down position does not start a stroke.
                    if (eventStartRealX == fx && eventStartRealY == fy)
                        break;

                    isMoveStart = false;

                    if (mDocManager.isLaserMode(isOffline()))
                    {
                        touch_start(eventStartRealX, eventStartRealY, mDocManager.getFixedX(eventStartDx, isOffline()), mDocManager.getFixedY(eventStartDy, isOffline()));
                        MoveCursor(eventStartDx, eventStartDy);
                    } else
                    {
                        mDocManager.lineSettingOrg(this, eventStartRealX, eventStartRealY, eventStartDx, eventStartDy, matrixValues[0], isOffline());
                        DrawLine(MotionEvent.ACTION_DOWN, eventStartDx, eventStartDy);

                        touch_start(fx, fy, mDocManager.getFixedX(eventStartDx, isOffline()), mDocManager.getFixedY(eventStartDy, isOffline()));
                    }
                }
                isDrawing = true;

                // Drawing proceeds only while a pointer is tracked and its id is still present in
                // this event, since findPointerIndex returns -1 for an unknown id.
                if (mActivePointerId != INVALID_POINTER_ID && event.getPointerCount() > pointerIndex && pointerIndex != -1)
                {
                    Log.e("OpContentView", "ACTION_MOVE ( index ) : --> " + pointerIndex);
                    x = getX(event.getX(pointerIndex), pageLeft);
                    y = getY(event.getY(pointerIndex), pageTop);

                    float fx1 = getRealX(x);
                    float fy1 = getRealY(y);

                    if (mDocManager.isLaserMode(isOffline()))
                    {
                        touch_move(fx1, fy1, mDocManager.getFixedX(dx, isOffline()), mDocManager.getFixedY(dy, isOffline()));
                        MoveCursor(dx, dy);
                    } else
                    {
                        if (getContentManager().getCurrentPoints(Utils.mApps.getFileNo(), getPageNumber(), isOffline()) != null)
                        {
                            if (event.getHistorySize() != 0)
                            {
                                for (int i = 0; i < event.getHistorySize(); i++)
                                {
                                    float historicalX = getX(event.getHistoricalX(pointerIndex, i), pageLeft);
                                    float historicalY = getY(event.getHistoricalY(pointerIndex, i), pageTop);

                                    fx1 = getRealX(historicalX);
                                    fy1 = getRealY(historicalY);

                                    dx = (historicalX - globalX) / matrixValues[0];
                                    dy = (historicalY - globalY) / matrixValues[0];

                                    touch_move(fx1, fy1, mDocManager.getFixedX(dx, isOffline()), mDocManager.getFixedY(dy, isOffline()));
                                    DrawLine(1, dx, dy);
                                }
                            } else
                            {
                                dx = (x - globalX) / matrixValues[0];
                                dy = (y - globalY) / matrixValues[0];

                                touch_move(fx1, fy1, mDocManager.getFixedX(dx, isOffline()), mDocManager.getFixedY(dy, isOffline()));
                                DrawLine(1, dx, dy);
                            }
                        }
                    }
                }

                // Updated even when no point was drawn, so later pointer-down or cancel handling
                // closes at the latest known position.
                lastX = x;
                lastY = y;

                invalidate();

                isMoveStart = false;
                break;

            case (MotionEvent.ACTION_UP):
                final int actionIndex = (event.getAction() & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
                // For ACTION_UP the packed index is 0, so this checks whether the last finger up
                // is the tracked one and its stroke has already started.
                if (event.getPointerId(actionIndex) == mActivePointerId && !isMoveStart)
                {
                    pointerIndex = event.findPointerIndex(mActivePointerId);
                    x = getX(event.getX(pointerIndex), pageLeft);
                    y = getY(event.getY(pointerIndex), pageTop);
                    dx = (x - globalX) / matrixValues[0];
                    dy = (y - globalY) / matrixValues[0];
                    touch_up();
                    if (mDocManager.isLaserMode(isOffline()))
                        MoveCursor(-9999, -9999);
                    else
                    {
                        saveDrawLine();
                        DrawLine(2, dx, dy);
                    }

                    invalidateWithRedraw(false);
                    lastX = x;
                    lastY = y;
                    mActivePointerId = INVALID_POINTER_ID;
                }

                // If no stroke ran (for example a tap), the up is reported as not sent.
                if (isDrawing)
                {
                    isDrawing = false;
                    isMoveStart = false;
                } else
                {
                    sendEvent = false;
                }
                break;

            // A second finger ends the current stroke at the last known position and becomes the
            // tracked pointer with a fresh pending start. Example: finger A is drawing and finger
            // B lands, so A's line ends at lastX/lastY and B's down point becomes the new start.
            case (MotionEvent.ACTION_POINTER_DOWN):
                final int newPointerId = event.getPointerId((event.getAction() & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT);

                if (mActivePointerId != INVALID_POINTER_ID && newPointerId != mActivePointerId && !isMoveStart)
                {
                    float oldX = lastX;
                    float oldY = lastY;
                    touch_up();
                    float tx = ((oldX - globalX) / matrixValues[0]);
                    float ty = ((oldY - globalY) / matrixValues[0]);

                    if (mDocManager.isLaserMode(isOffline()))
                        MoveCursor(tx, ty);
                    else
                    {
                        saveDrawLine();
                        DrawLine(2, tx, ty);
                    }
                    isDrawing = false;
                }

                mActivePointerId = newPointerId;
                pointerIndex = event.findPointerIndex(mActivePointerId);
                x = getX(event.getX(pointerIndex), pageLeft);
                y = getY(event.getY(pointerIndex), pageTop);

                float fx1 = getRealX(x);
                float fy1 = getRealY(y);

                dx = (x - globalX) / matrixValues[0];
                dy = (y - globalY) / matrixValues[0];

                lastX = x;
                lastY = y;
                eventStartRealX = fx1;
                eventStartRealY = fy1;
                eventStartDx = dx;
                eventStartDy = dy;
                setMoveStart();

                sendEvent = false;
                break;

            // Only lifting the tracked finger closes the stroke. Afterwards no pointer is tracked,
            // so the remaining finger draws nothing until a new down or pointer-down.
            case (MotionEvent.ACTION_POINTER_UP):
                final int liftedIndex = (event.getAction() & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;

                if (event.getPointerId(liftedIndex) == mActivePointerId && !isMoveStart)
                {
                    pointerIndex = event.findPointerIndex(mActivePointerId);
                    x = getX(event.getX(pointerIndex), pageLeft);
                    y = getY(event.getY(pointerIndex), pageTop);
                    touch_up();
                    float tx = ((x - globalX) / matrixValues[0]);
                    float ty = ((y - globalY) / matrixValues[0]);

                    if (mDocManager.isLaserMode(isOffline()))
                        MoveCursor(tx, ty);
                    else
                    {
                        saveDrawLine();
                        DrawLine(2, tx, ty);
                    }
                    invalidateWithRedraw(false);
                    lastX = x;
                    lastY = y;
                    mActivePointerId = INVALID_POINTER_ID;
                }

                if (isDrawing)
                {
                    isDrawing = false;
                    isMoveStart = false;
                } else
                    sendEvent = false;
                break;

            // touch_cancel has already discarded the points, so the line-end message is sent
            // without saveDrawLine and nothing is committed locally.
            case (MotionEvent.ACTION_CANCEL):
                touch_cancel();
                if (!isMoveStart)
                {
                    float tx = (lastX - globalX) / matrixValues[0];
                    float ty = ((lastY - globalY) / matrixValues[0]);

                    if (mDocManager.isLaserMode(isOffline()))
                        MoveCursor(tx, ty);
                    else
                    {
                        DrawLine(2, tx, ty);
                    }

                    invalidateWithRedraw(false);
                }
                isDrawing = false;
                mActivePointerId = INVALID_POINTER_ID;
                isMoveStart = false;
                sendEvent = false;

                break;
            default:
                sendEvent = false;
                isMoveStart = false;
        }
        return sendEvent;
    }

    /**
     * Example: globalX 50, globalY 20 and a scaled size of 1200 by 1600 give the rectangle (50,
     * 20, 1250, 1620).
     */
    public RectF getPdfViewRectF()
    {
        return new RectF(globalX, globalY, globalX + scaledWidth, globalY + scaledHeight);
    }

    /**
     * Removes this page's content for the current task, then reloads the page, which rebuilds the
     * cache.
     */
    public void EraseCurrentPage()
    {
        if (this.isDraw)
        {
            this.isDraw = false;
        }

        getContentManager().removePage(Utils.mApps.getFileNo(), this.getPageNumber(), mDocManager.getTaskIdx());
        initPage(pdfname, getPageNumber());
    }

    /**
     * Removes content on every page for the current task. The view is reloaded only when draw is
     * true.
     */
    public void EraseAllPage(boolean draw)
    {
        if (isDraw)
            isDraw = false;

        getContentManager().removeAllPage(Utils.mApps.getFileNo(), mDocManager.getTaskIdx());
        if (draw)
            initPage(pdfname, getPageNumber());
    }

    public void DestroyBitmap()
    {
        if (this.over != null)
        {
            this.over.recycle();
            this.over = null;
        }
    }

    private String pdfname = "";

    /**
     * Clears the shared visibility map for all keys, re-initialises the page in the content
     * manager chosen by the current mode, refreshes the matrix values and forces a full cache
     * rebuild.
     */
    public void initPage(String pdfname, int pageNumber)
    {
        Utils.mApps.linelists.clear();
        getContentManager(isOffline()).initPage(Utils.mApps.getFileNo(), pageNumber);
        this.pdfname = pdfname;
        calculate();

        invalidateWithRedraw(true);
    }

    public boolean isUndoAvailable()
    {
        return getContentManager().isUndoAvailable(Utils.mApps.getFileNo(), getPageNumber());
    }

    public boolean isRedoAvailable()
    {
        return getContentManager().isRedoAvailable(Utils.mApps.getFileNo(), getPageNumber());
    }

    /**
     * Undo result comes from the content manager. The cache is rebuilt whether or not anything was
     * undone.
     */
    public boolean Left()
    {
        boolean result = getContentManager().undo(Utils.mApps.getFileNo(), getPageNumber());
        invalidateWithRedraw(true);
        return result;
    }

    /**
     * Redo works the same way as Left.
     */
    public boolean Right()
    {
        boolean result = getContentManager().redo(Utils.mApps.getFileNo(), getPageNumber());
        invalidateWithRedraw(true);
        return result;
    }

    /**
     * Returns the given bitmap unchanged. Only when it is null does it return a mutable ARGB_8888
     * copy of a drawable resource, so the copy can be drawn on.
     */
    private Bitmap getLnk(Bitmap baseBitmap)
    {
        Bitmap result = baseBitmap;
        if (baseBitmap == null)
        {
            Drawable d = getResources().getDrawable(R.drawable.icon_plus8);
            Bitmap originBitmap = ((BitmapDrawable) d).getBitmap();
            baseBitmap = originBitmap.copy(Bitmap.Config.ARGB_8888, true);
            result = baseBitmap;
        }
        return result;
    }

    /**
     * Stores the built path and the scale used on the content item so they can be read back with
     * the item.
     */
    private void drawPathQuadTo(Canvas canvas, DataContent content, float _scale)
    {
        content.mPath = drawPathQuadTo(canvas, content.anotationLine.mDrawing, content.getPaint(_scale, mDocManager.getPainter(isOffline())), _scale, null);
        content.scale = _scale;
    }

    /**
     * A value of -1 means no stroke point has been placed yet, so touch_move's zoom-change test
     * cannot fire on the first point.
     */
    public float lastScale = -1;

    /**
     * Current view scale: the source scale's reciprocal times the zoom factor passed to
     * onDrawQuadTo.
     */
    public float scale = 1;

    private float scaleX(float orgX, float scale)
    {
        return orgX * scale;
    }

    private float scaleY(float orgY, float scale)
    {
        return orgY * scale;
    }

    /**
     * Builds a smoothed path from stored page points and draws it. The first point starts the
     * path, the second adds a line to the first midpoint, and each later point curves from the
     * previous point to their midpoint. Example: points (0,0), (10,0), (10,10) give move to (0,0),
     * line to (5,0), curve via (10,0) to (10,5), and line to (10,10).
     */
    private Path drawPathQuadTo(Canvas canvas, ArrayList<PointF> currentList, Paint currentPaint, float _scale, Path mPath)
    {
        calculate();

        if (mPath == null)
            mPath = new Path();
        else
            mPath.reset();

        // Lists with fewer than two points leave the path empty, yet it is still handed to
        // drawPath.
        if (currentList.size() > 1)
        {
            float prevX = 0;
            float prevY = 0;

            float orgX = 0;
            float orgY = 0;

            for (int i = 0; i < currentList.size(); i++)
            {
                PointF point = currentList.get(i);

                // Stored points go through the document manager into view coordinates, then have
                // the view offset and scale removed and _scale applied. With _scale 1 this yields
                // the unscaled units of cachedBitmap.
                orgX = scaleX(getRealX(mDocManager.getOrgX(point.x, isOffline())), _scale);
                orgY = scaleY(getRealY(mDocManager.getOrgY(point.y, isOffline())), _scale);

                if (i == 0)
                    mPath.moveTo(orgX, orgY);
                else
                {
                    float midX = (prevX + orgX) / 2;
                    float midY = (prevY + orgY) / 2;
                    if (i == 1)
                        mPath.lineTo(midX, midY);
                    else
                        mPath.quadTo(prevX, prevY, midX, midY);
                }
                prevX = orgX;
                prevY = orgY;
            }

            mPath.lineTo(orgX, orgY);
        }
        mDocManager.drawPath(canvas, mPath, currentPaint, _scale, isOffline());

        return mPath;
    }

    /**
     * Skips the selected content key and returns true in every case, so the loop over the page's
     * content always continues.
     */
    private boolean drawContent(Canvas canvas, long _Key, DataContent item)
    {
        boolean proceed = true;

        if (_Key == Utils.mApps.selectContectIdx)
            return proceed;

        // Only drawn content on this page is drawn. A linelists entry of false hides it; a missing
        // or true entry shows it.
        switch (item.content)
        {
            case DEFINE.CONTENT_TYPE_DRAW:
                if (item.inPage(getPageNumber()))
                {
                    Boolean valueDelete = Utils.mApps.linelists.get(_Key);
                    if (valueDelete != null)
                    {
                        if (!valueDelete)
                            break;
                    }

                    if (item.anotationLine != null && item.anotationLine.mDrawing != null)
                    {
                        drawPathQuadTo(canvas, item, 1f);
                        // Records that the cache now holds at least one stroke, which stops
                        // makeDrawBitmap from wiping it.
                        haveAnotaions = true;
                    }
                }
                break;
        }

        return proceed;
    }

    /**
     * Reset by each onDrawQuadTo(Canvas, ArrayList, float) call and raised only by drawContent.
     */
    boolean haveAnotaions = false;

    /**
     * Paints the stored content of the offline manager first and the online one second, so online
     * strokes layer on top. During an animation nothing is drawn and haveAnotaions stays false.
     */
    protected void onDrawQuadTo(final Canvas canvas, ArrayList<PointF> currentList, float _scale)
    {
        haveAnotaions = false;
        if (mApps.isAnimationState || initialDrawingIsPerformed)
            return;

        // Draw
        getContentManager(true).loopAct(Utils.mApps.getFileNo(), this.getPageNumber(), new ContentManager.Callbacks()
        {
            @Override
            public boolean act(long _Key, DataContent item)
            {
                return drawContent(canvas, _Key, item);
            }
        });

        getContentManager(false).loopAct(Utils.mApps.getFileNo(), this.getPageNumber(), new ContentManager.Callbacks()
        {
            @Override
            public boolean act(long _Key, DataContent item)
            {
                return drawContent(canvas, _Key, item);
            }
        });
    }

    public void onReDraw(int width, int height, int imageWidth, int imageHeight)
    {
    }

    /**
     * The cache is created only on the first layout, or after it has been released. Its source
     * rectangle is mSize when set, otherwise the layout bounds, while the destination always
     * follows the current layout. Example: mSize 800 by 1000 laid out at 1600 by 2000 stretches
     * the cache twice over.
     */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom)
    {
        int width = right - left;
        int height = bottom - top;

        if (cachedBitmap == null)
        {
            makeDrawBitmap(width, height);
            if (mSize != null)
            {
                this.mRectSrc.set(0, 0, mSize.x, mSize.y);
            } else
                this.mRectSrc.set(left, top, right, bottom);
        }

        this.mRectDst.set(left, top, right, bottom);
    }

    private Rect mRectSrc = new Rect();
    private Rect mRectDst = new Rect();

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh)
    {
        super.onSizeChanged(w, h, oldw, oldh);
    }

    /**
     * When mSize is set it replaces the given size, so callers passing 0, 0 depend on it, since
     * createBitmap rejects zero dimensions.
     */
    private void makeDrawBitmap(int canvasWidth, int canvasHeight)
    {
        if (mSize != null)
        {
            canvasWidth = mSize.x;
            canvasHeight = mSize.y;
        }

        if (cachedBitmap != null && !cachedBitmap.isRecycled())
        {
            cachedBitmap.recycle();
            cachedBitmap = null;
        }

        // One retry follows a garbage-collection request. A second OutOfMemoryError propagates to
        // the caller.
        try
        {
            cachedBitmap = Bitmap.createBitmap(canvasWidth, canvasHeight, Bitmap.Config.ARGB_8888);

        } catch (OutOfMemoryError e)
        {
            System.gc();
            e.printStackTrace();

            cachedBitmap = Bitmap.createBitmap(canvasWidth, canvasHeight, Bitmap.Config.ARGB_8888);

        }
        // A new canvas is bound each time so cacheCanvas always targets the current cachedBitmap.
        cacheCanvas = new Canvas();
        cacheCanvas.setBitmap(cachedBitmap);

        if (cachedBitmap != null)
        {
            // The flag is cleared first because the page-content painter returns early while it is
            // true.
            initialDrawingIsPerformed = false;
            onDrawQuadTo(cacheCanvas, getContentManager().getCurrentPoints(Utils.mApps.getFileNo(), getPageNumber(), isOffline()), scale);
            /* Erase Draw */

            if (!haveAnotaions)
                cacheCanvas.drawPaint(mEraser);
            initialDrawingIsPerformed = true;
        }

    }

    /**
     * True while an image bitmap is set. The composite in onDrawQuadTo(Canvas, float, View) draws
     * only then.
     */
    boolean isSetBitmap = false;

    /**
     * Regenerates the live stroke from every stored point at the current scale, using the same
     * smoothing as drawPathQuadTo. It skips null points and draws nothing.
     */
    private void adjustPath()
    {
        ArrayList<PointF> currentList = getContentManager().getCurrentPoints(Utils.mApps.getFileNo(), getPageNumber(), isOffline());

        if (currentList != null)
        {
            calculate();
            mPath.reset();

            if (currentList.size() > 1)
            {
                float prevX = 0;
                float prevY = 0;

                float orgX = 0;
                float orgY = 0;

                for (int i = 0; i < currentList.size(); i++)
                {
                    PointF point = currentList.get(i);

                    if (point != null)
                    {
                        orgX = scaleX(getRealX(mDocManager.getOrgX(point.x, isOffline())), scale);
                        orgY = scaleY(getRealY(mDocManager.getOrgY(point.y, isOffline())), scale);

                        if (i == 0)
                            mPath.moveTo(orgX, orgY);
                        else
                        {
                            float midX = (prevX + orgX) / 2;
                            float midY = (prevY + orgY) / 2;
                            if (i == 1)
                                mPath.lineTo(midX, midY);
                            else
                                mPath.quadTo(prevX, prevY, midX, midY);
                        }
                        prevX = orgX;
                        prevY = orgY;
                    }
                }

                mPath.lineTo(orgX, orgY);
            }
        }
    }

    private View mZoomView = null;

    /**
     * Called by the owner to paint this page's annotation layer onto its canvas. Example: source
     * scale 2 gives mSourceScale 0.5, and zoom 3 then gives scale 1.5.
     */
    public void onDrawQuadTo(final Canvas canvas, float _scale, View mZoomView)
    {
        this.mZoomView = mZoomView;
        scale = mSourceScale * _scale;

        if (isSetBitmap)
        {
            if (!initialDrawingIsPerformed)
            {
                makeDrawBitmap(0, 0);
            }

            // The cache is stretched from its own size (mRectSrc) to the view's layout bounds
            // (mRectDst).
            if (cachedBitmap != null)
                canvas.drawBitmap(cachedBitmap, mRectSrc, mRectDst, null);

            // Draw Path
            if (mPath != null && !mDocManager.isEraserMode(isOffline()))
            {
                // The live path is hidden in eraser mode because erasing works directly on the
                // cache.
                canvas.drawPath(mPath, mDocManager.getTempPaint(getScaleForWidth(), isOffline()));
            }

            // The laser stamp appears only on the document's current page, and only when its
            // rectangle has positive left and right edges.
            if (mDocManager.isLaserMode(isOffline()) && mDocManager.getCurrentPage() == getPageNumber())
            {
                Rect rect = mDocManager.getStampRect(scale, mIsPenMode);

                if (rect.left > 0 && rect.right > 0)
                {
                    Drawable draw = mDocManager.getStampIcon();
                    draw.setBounds(rect);
                    draw.draw(canvas);
                }
            }

            // Draws a ring at the last stroke point to preview the eraser; the ring's diameter is
            // the document manager's width for the current scale.
            if (mDocManager.isEraserMode(isOffline()) && (mX > 0 || mY > 0))
            {
                Paint p = new Paint();
                // setColor leaves the alpha byte at zero for this value, so the setAlpha call
                // after it is what makes the ring visible.
                int color = 0x8b8b8b;
                p.setColor(color);
                p.setAlpha(170);
                p.setStrokeWidth(2);
                p.setAntiAlias(true);
                p.setStyle(Paint.Style.STROKE);

                float w = mDocManager.getOrgWidth(getScaleForWidth(), isOffline());
                if (w > 0)
                    canvas.drawCircle(mX, mY, w / 2, p);
            }
        }
    }

    private float getScaleForWidth()
    {
        return scale;
    }

    /**
     * Recomputes the document manager's scales from this view's current size.
     */
    public void calcScale()
    {
        int width = getWidth();
        int height = getHeight();

        mDocManager.calcScale(width, height, isOffline());
        mDocManager.calcOrgScaleForWidth(width, height, isOffline());
    }

    public void calcScale(int canvasWidth, int canvasHeight)
    {
        mDocManager.calcScale(canvasWidth, canvasHeight, isOffline());
        mDocManager.calcOrgScaleForWidth(canvasWidth, canvasHeight, isOffline());
    }

    /**
     * Stores the reciprocal. Example: a source scale of 2 gives mSourceScale and scale 0.5. A zero
     * source scale gives float infinity, not an exception.
     */
    public void setSourceScale(float _sourceScale)
    {
        mSourceScale = 1.0f / _sourceScale;
        scale = mSourceScale;

        Log.e("PageView", String.format("setSourceScale : %d, %f, %f", this.getPageNumber(), _sourceScale, scale));
    }

    /**
     * Clears the reference whether or not a bitmap existed, but leaves initialDrawingIsPerformed
     * alone; invalidateWithRedraw resets it.
     */
    private void releaseCachedBitmap()
    {
        if (cachedBitmap != null)
        {
            Log.e("makeDrawBitmap", String.format("Page : %d, Bitmap Size : %d", this.getPageNumber(), Utils.getSizeInBytes(cachedBitmap)));
            cachedBitmap.recycle();
        }
        cachedBitmap = null;
    }

    public void releaseResources()
    {
        releaseCachedBitmap();
    }

    /**
     * Fixed cache size. When set, it overrides the layout size in makeDrawBitmap and onLayout.
     */
    protected Point mSize = null;

    public void setMinimumSize(Point size)
    {
        mSize = size;
    }

    public void setZoomView(View zoomView)
    {
        mZoomView = zoomView;
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);
    }

    /**
     * Records the raw packet before parsing, so every packet is logged even if it targets another
     * page. A missing key throws JSONException. Example: a packet page of 3 is handled by the view
     * whose page number is 2. A drawing-mode menu starts a remote stroke at the packet location.
     */
    public boolean onBegan(PacketData data, JSONObject json) throws JSONException
    {
        mActionRecorder.saveToFile(data.raw_packet);

        int page = json.getInt("page");
        int MenuId = json.getInt("menuselect");

        if (page == this.getPageNumber() + 1)
        {
            mDocManager.setMenuState(MenuId, isOffline());
            if (Painter.isDrawingMode(MenuId))
            {
                calculate();
                setDraw(true);
                float dx = (float) json.getDouble("locationx");
                float dy = (float) json.getDouble("locationy");
                mDocManager.lineSetting(this, MenuId, dx, dy, matrixValues[0]);
                touch_start(getRealX(mDocManager.getOrgX(dx, isOffline())), getRealY(mDocManager.getOrgY(dy, isOffline())), dx, dy);
            }
        }

        return true;
    }

    /**
     * Adds a remote point only while the document manager has an active stroke (getSingle
     * non-null). The local path grows only when the current point list exists.
     */
    public boolean onMoved(PacketData data, JSONObject json) throws JSONException
    {
        mActionRecorder.saveToFile(data.raw_packet);

        int page = json.getInt("page");
        int MenuId = json.getInt("menuselect");

        if (page == this.getPageNumber() + 1)
        {
            if (Painter.isDrawingMode(MenuId))
            {
                calculate();
                if (mDocManager.getSingle(isOffline()) != null)
                {
                    float dx = (float) json.getDouble("locationx");
                    float dy = (float) json.getDouble("locationy");
                    mDocManager.insertPoint(this, MenuId, dx, dy, matrixValues[0], isOffline());
                    if (getContentManager().getCurrentPoints(Utils.mApps.getFileNo(), getPageNumber(), isOffline()) != null)
                    {
                        touch_move(getRealX(mDocManager.getOrgX(dx, isOffline())), getRealY(mDocManager.getOrgY(dy, isOffline())), dx, dy);
                    }

                    invalidate();
                }
            }
        }

        return true;
    }

    /**
     * Unlike onMoved, no active-stroke check is made. touch_move in laser mode just moves the
     * shared cursor.
     */
    public boolean onCursor(PacketData data, JSONObject json) throws JSONException
    {
        mActionRecorder.saveToFile(data.raw_packet);

        int page = json.getInt("page");
        int MenuId = json.getInt("menuselect");

        if (page == this.getPageNumber() + 1)
        {
            if (Painter.isDrawingMode(MenuId))
            {
                calculate();
                {
                    float dx = (float) json.getDouble("locationx");
                    float dy = (float) json.getDouble("locationy");
                    touch_move(getRealX(mDocManager.getOrgX(dx, isOffline())), getRealY(mDocManager.getOrgY(dy, isOffline())), dx, dy);
                    invalidate();
                }
            }
        }

        return true;
    }

    /**
     * Closes and commits the remote stroke, then clears the remote drawing flag.
     */
    public boolean onEnded(PacketData data, JSONObject json) throws JSONException
    {
        mActionRecorder.saveToFile(data.raw_packet);

        int page = json.getInt("page");
        int MenuId = json.getInt("menuselect");

        if (page == this.getPageNumber() + 1)
        {
            if (Painter.isDrawingMode(MenuId))
            {
                calculate();
                if (mDocManager.getSingle(isOffline()) != null)
                {
                    touch_up();
                    saveDrawLine();
                    invalidateWithRedraw(false);
                    setDraw(false);
                }
            }
        }

        return true;
    }

    /**
     * Eraser mode 2 clears the current page. Any other value clears every page and redraws.
     */
    public void onEraserMode(PacketData data, JSONObject json) throws JSONException
    {
        mActionRecorder.saveToFile(data.raw_packet);

        int EraserMode = json.getInt("eraserMode");
        if (EraserMode == 2)
            this.EraseCurrentPage();
        else
            this.EraseAllPage(true);
    }

    // action: 0 = line start, 1 = line point, 2 = line end
    public void DrawLine(int action, float dx, float dy)
    {
        // The view's page-space point is converted by the document manager, then always recorded
        // and, with authority, sent to peers as well.
        float fsendx = mDocManager.getFixedX(dx, isOffline());
        float fsendy = mDocManager.getFixedY(dy, isOffline());

        mActionRecorder.DrawLine(action, fsendx, fsendy, this.getPageNumber());

        if (mDocManager.isAuthority())
            mDocManager.sendMoveEvent(action, fsendx, fsendy, this.getPageNumber());

    }

    /**
     * The y value first goes through the document manager's cursor adjustment for the current
     * scale and pen mode, then is converted like x.
     */
    public void MoveCursor(float dx, float dy)
    {
        float sendx = mDocManager.getFixedX(dx, isOffline());
        float sendy = mDocManager.getFixedY(mDocManager.getCurrentCursorY(dy, scale, mIsPenMode), isOffline());

        mActionRecorder.MoveCursor(sendx, sendy, this.getPageNumber());

        if (mDocManager.isAuthority())
            mDocManager.sendCursorEvent(sendx, sendy, this.getPageNumber());
    }

    /**
     * Sends a began/ended pair at the same point, and only with authority.
     */
    public void InsertTextView(float startX, float startY)
    {
        if (mDocManager.isAuthority())
            mDocManager.sendBeganEnded(startX, startY, startX, startY, this.getPageNumber());
    }

    /**
     * Sends the stamp move together with the startX and startY fields, and only with authority.
     */
    public void MoveStamp(float dx, float dy)
    {
        if (mDocManager.isAuthority())
            mDocManager.sendMemoTouchEnded(dx, dy, startX, startY);
    }

    /**
     * Walks the shared visibility map in its iteration order and shows the first sentIndex keys
     * while hiding the rest. Example: five keys with sentIndex 3 leave the first three visible and
     * the last two hidden.
     */
    public void setUndoRedo(int sentIndex)
    {
        int index = 0;

        for (long key : mApps.linelists.keySet())
        {
            index++;
            if (index <= sentIndex)
                mApps.linelists.put(key, true);
            else
                mApps.linelists.put(key, false);
        }
    }

    /**
     * Commits the current stroke and paints it into the cache. If no cache exists, a full rebuild
     * is done instead. The points are read again after saveDrawLineNew, so they must stay
     * available until deleteCurrentPoints clears them at the end.
     */
    public void saveDrawLine()
    {
        if (getContentManager().getCurrentPoints(Utils.mApps.getFileNo(), getPageNumber(), isOffline()) != null)
        {
            getContentManager().saveDrawLineNew(Utils.mApps.getFileNo(), getPageNumber(), this.mDocManager.getTaskIdx(), isOffline());

            if (cachedBitmap == null)
                makeDrawBitmap(0, 0);
            else
                drawPathQuadTo(cacheCanvas, getContentManager().getCurrentPoints(Utils.mApps.getFileNo(), getPageNumber(), isOffline()), mDocManager.getTempPaint(1, isOffline()), 1, null);

            mPath.reset();

            getContentManager().deleteCurrentPoints(Utils.mApps.getFileNo(), getPageNumber(), isOffline());
        }
    }

    public void sendParentParam(long _update)
    {
    }

    @Override
    public boolean onDown(MotionEvent e)
    {
        return false;
    }

    @Override
    public void onShowPress(MotionEvent e)
    {
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e)
    {
        return false;
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY)
    {
        return false;
    }

    @Override
    public void onLongPress(MotionEvent e)
    {
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)
    {
        return false;
    }

    /**
     * With fullRelease false, clearing the image keeps the cached annotation layer for later
     * reuse.
     */
    public void setImageBitmap(Bitmap bitmap, boolean fullRelease)
    {
        super.setImageBitmap(bitmap);
        if (bitmap == null)
        {
            isSetBitmap = false;
            if (fullRelease)
            {
                releaseResources();
            }
        } else
            isSetBitmap = true;
    }

    /**
     * Clearing the image here always releases the cached annotation layer as well.
     */
    @Override
    public void setImageBitmap(Bitmap bitmap)
    {
        super.setImageBitmap(bitmap);
        if (bitmap == null)
        {
            isSetBitmap = false;
            releaseResources();
        } else
            isSetBitmap = true;
    }

    /**
     * The no-argument Handler binds to the looper of the thread creating the view. A message whose
     * what is 999 triggers a repaint.
     */
    Handler mhandler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            switch (msg.what)
            {
                case 999:
                    invalidate();
                    break;
            }
        }
    };
}
