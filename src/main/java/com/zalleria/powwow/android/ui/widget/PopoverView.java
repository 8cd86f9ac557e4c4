package com.zalleria.powwow.android.ui.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

/**
 * A popup panel shown over a view group, next to a given rectangle (usually the button that opened
 * it). It covers the whole group; a touch outside the panel closes it. The panel holds the layout
 * given to the constructor, so its views are found through findViewById.
 */
public class PopoverView extends RelativeLayout implements View.OnTouchListener {

	/** Arrow up: the panel opens below the rectangle. */
	public static final int PopoverViewArrowDirectionUp = 1;
	/** Arrow down: the panel opens above the rectangle. */
	public static final int PopoverViewArrowDirectionDown = 2;

	public interface PopoverViewDelegate {
		void popoverViewWillShow(PopoverView view);

		void popoverViewDidShow(PopoverView view);

		void popoverViewWillDismiss(PopoverView view);

		void popoverViewDidDismiss(PopoverView view);
	}

	private final FrameLayout popoverView;
	private Point contentSizeForViewInPopover = new Point(0, 0);
	private PopoverViewDelegate delegate;

	public PopoverView(Context context, int layoutId) {
		super(context);
		popoverView = new FrameLayout(context);
		popoverView.setBackgroundColor(Color.WHITE);
		popoverView.setClickable(true);
		LayoutInflater.from(context).inflate(layoutId, popoverView, true);
		setOnTouchListener(this);
	}

	public void setContentSizeForViewInPopover(Point size) {
		contentSizeForViewInPopover = size;
	}

	public void setDelegate(PopoverViewDelegate delegate) {
		this.delegate = delegate;
	}

	/**
	 * Rectangle of the view in screen coordinates.
	 */
	public static Rect getFrameForView(View v) {
		int[] location = new int[2];
		v.getLocationOnScreen(location);
		return new Rect(location[0], location[1], location[0] + v.getWidth(), location[1] + v.getHeight());
	}

	/**
	 * Shows the panel in group beside originRect (screen coordinates): below it for
	 * PopoverViewArrowDirectionUp, above it for PopoverViewArrowDirectionDown, kept inside the group.
	 */
	public void showPopoverFromRectInViewGroup(ViewGroup group, Rect originRect, int arrowDirections, boolean animated) {
		if (delegate != null) {
			delegate.popoverViewWillShow(this);
		}

		int[] groupLocation = new int[2];
		group.getLocationOnScreen(groupLocation);
		Rect rect = new Rect(originRect);
		rect.offset(-groupLocation[0], -groupLocation[1]);

		int width = contentSizeForViewInPopover.x;
		int height = contentSizeForViewInPopover.y;
		int x = rect.centerX() - width / 2;
		int y = (arrowDirections == PopoverViewArrowDirectionDown) ? rect.top - height : rect.bottom;
		x = Math.max(0, Math.min(x, group.getWidth() - width));
		y = Math.max(0, Math.min(y, group.getHeight() - height));

		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width, height);
		params.leftMargin = x;
		params.topMargin = y;
		removeView(popoverView);
		addView(popoverView, params);

		if (getParent() != null) {
			((ViewGroup) getParent()).removeView(this);
		}
		group.addView(this, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

		if (delegate != null) {
			delegate.popoverViewDidShow(this);
		}
	}

	public void dissmissPopover(boolean animated) {
		if (delegate != null) {
			delegate.popoverViewWillDismiss(this);
		}
		if (getParent() != null) {
			((ViewGroup) getParent()).removeView(this);
		}
		if (delegate != null) {
			delegate.popoverViewDidDismiss(this);
		}
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Touches inside the panel go to its own views; one that reaches this layer is outside.
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			dissmissPopover(true);
		}
		return true;
	}
}
