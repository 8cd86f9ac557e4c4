// Stand-in for the SlidingMenu library's com.jeremyfeinstein.slidingmenu.lib.SlidingMenu (the
// library is not available; only the members this app uses).
package com.jeremyfeinstein.slidingmenu.lib;

import android.app.Activity;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * A FrameLayout holding the activity's content and, above it along one side, a menu view that
 * showMenu shows and showContent hides (no sliding animation, no swipe to open). The menu is
 * behindWidth wide (setBehindWidthRes), else the width less behindOffset (setBehindOffsetRes).
 * Touch mode, shadow, scroll scale and fade are kept but change nothing here.
 */
public class SlidingMenu extends FrameLayout {
    public static final int LEFT = 0;
    public static final int RIGHT = 1;
    public static final int SLIDING_CONTENT = 1;
    public static final int TOUCHMODE_NONE = 2;

    private final FrameLayout content;
    private final FrameLayout menu;
    private int mode = LEFT;
    private int touchModeAbove = TOUCHMODE_NONE;
    private int behindOffset;
    private int behindWidth;
    private int shadowWidthRes;
    private int shadowDrawableRes;
    private float behindScrollScale;
    private float fadeDegree;

    public SlidingMenu(Context context) {
        super(context);
        content = new FrameLayout(context);
        addView(content, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        menu = new FrameLayout(context);
        menu.setVisibility(View.INVISIBLE);
        menu.setClickable(true);
        addView(menu, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setMode(int mode) {
        this.mode = mode;
        updateMenuParams();
    }

    public void setTouchModeAbove(int touchMode) {
        touchModeAbove = touchMode;
    }

    public void setShadowWidthRes(int resId) {
        shadowWidthRes = resId;
    }

    public void setShadowDrawable(int resId) {
        shadowDrawableRes = resId;
    }

    public void setBehindOffsetRes(int resId) {
        behindOffset = getResources().getDimensionPixelSize(resId);
        updateMenuParams();
    }

    public void setBehindWidthRes(int resId) {
        behindWidth = getResources().getDimensionPixelSize(resId);
        updateMenuParams();
    }

    public void setBehindScrollScale(float scale) {
        behindScrollScale = scale;
    }

    public void setFadeDegree(float degree) {
        fadeDegree = degree;
    }

    /**
     * SLIDING_CONTENT: moves the views of the activity's content frame into this view and puts
     * this view in their place.
     */
    public void attachToActivity(Activity activity, int slideStyle) {
        ViewGroup frame = (ViewGroup) activity.findViewById(android.R.id.content);
        while (frame.getChildCount() > 0) {
            View child = frame.getChildAt(0);
            frame.removeViewAt(0);
            content.addView(child);
        }
        frame.addView(this, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
    }

    /** Inflates the layout resource as the menu view. */
    public void setMenu(int resId) {
        menu.removeAllViews();
        LayoutInflater.from(getContext()).inflate(resId, menu, true);
    }

    public boolean isMenuShowing() {
        return menu.getVisibility() == View.VISIBLE;
    }

    public void showMenu(boolean animate) {
        menu.setVisibility(View.VISIBLE);
        menu.bringToFront();
    }

    public void showContent() {
        menu.setVisibility(View.INVISIBLE);
    }

    private void updateMenuParams() {
        LayoutParams params;
        if (behindWidth > 0) {
            params = new LayoutParams(behindWidth, LayoutParams.MATCH_PARENT);
        } else {
            params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
            if (mode == RIGHT)
                params.leftMargin = behindOffset;
            else
                params.rightMargin = behindOffset;
        }
        params.gravity = (mode == RIGHT ? Gravity.RIGHT : Gravity.LEFT) | Gravity.TOP;
        menu.setLayoutParams(params);
    }
}
