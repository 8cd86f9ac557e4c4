package com.zalleria.powwow.android.ui.widget;

import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

/**
 * A popover on a dark gray panel: a layout shown next to an anchor rectangle inside a view
 * group. It covers the whole group while shown, and a touch outside the panel dismisses it.
 */
public class PopoverViewGray extends RelativeLayout implements View.OnTouchListener {

	public interface PopoverViewGrayDelegate {
		public void popoverViewWillShow(PopoverViewGray view);

		public void popoverViewDidShow(PopoverViewGray view);

		public void popoverViewWillDismiss(PopoverViewGray view);

		public void popoverViewDidDismiss(PopoverViewGray view);
	}

	public static final int PopoverArrowDirectionUp = 0x00000001;
	public static final int PopoverArrowDirectionDown = 0x00000002;
	public static final int PopoverArrowDirectionLeft = 0x00000004;
	public static final int PopoverArrowDirectionRight = 0x00000008;
	public static final int PopoverArrowDirectionAny = 0x0000000f;

	private final RelativeLayout popoverView;
	private final View contentView;
	private Point contentSize = null;
	private PopoverViewGrayDelegate delegate;
	private boolean isDismissing = false;

	public PopoverViewGray(Context context, int layoutId) {
		super(context);
		popoverView = new RelativeLayout(context);
		GradientDrawable bg = new GradientDrawable();
		bg.setColor(0xf0333333);
		bg.setCornerRadius(6 * context.getResources().getDisplayMetrics().density);
		popoverView.setBackgroundDrawable(bg);
		int pad = (int) (4 * context.getResources().getDisplayMetrics().density);
		popoverView.setPadding(pad, pad, pad, pad);
		contentView = LayoutInflater.from(context).inflate(layoutId, popoverView, false);
		popoverView.addView(contentView, new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		// Added at once so that findViewById finds the content before the popover is shown.
		addView(popoverView, new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		setOnTouchListener(this);
	}

	public void setContentSizeForViewInPopover(Point contentSize) {
		this.contentSize = contentSize;
	}

	public void setDelegate(PopoverViewGrayDelegate delegate) {
		this.delegate = delegate;
	}

	public PopoverViewGrayDelegate getDelegate() {
		return delegate;
	}

	/**
	 * The view's frame in screen coordinates.
	 */
	public static Rect getFrameForView(View v) {
		int[] location = new int[2];
		v.getLocationOnScreen(location);
		return new Rect(location[0], location[1], location[0] + v.getWidth(), location[1] + v.getHeight());
	}

	/**
	 * originRect is in screen coordinates (see getFrameForView). Up puts the panel below the
	 * anchor, Down above it, Left to its right and Right to its left; a side without room falls
	 * back to the opposite one.
	 */
	public void showPopoverFromRectInViewGroup(ViewGroup group, Rect originRect, int arrowDirections, boolean animated) {
		if (delegate != null)
			delegate.popoverViewWillShow(this);

		int[] groupLocation = new int[2];
		group.getLocationOnScreen(groupLocation);
		Rect anchor = new Rect(originRect);
		anchor.offset(-groupLocation[0], -groupLocation[1]);

		int groupWidth = group.getWidth();
		int groupHeight = group.getHeight();
		// Without a set size the panel takes its content's own size.
		if (contentSize == null)
			popoverView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		int width = contentSize != null ? contentSize.x : popoverView.getMeasuredWidth();
		int height = contentSize != null ? contentSize.y : popoverView.getMeasuredHeight();
		int w = Math.max(width, 0), h = Math.max(height, 0);

		int left, top;
		if ((arrowDirections & (PopoverArrowDirectionLeft | PopoverArrowDirectionRight)) != 0
				&& (arrowDirections & (PopoverArrowDirectionUp | PopoverArrowDirectionDown)) == 0) {
			top = anchor.centerY() - h / 2;
			boolean toRight = (arrowDirections & PopoverArrowDirectionLeft) != 0;
			if (toRight && anchor.right + w > groupWidth && anchor.left - w >= 0)
				toRight = false;
			else if (!toRight && anchor.left - w < 0 && anchor.right + w <= groupWidth)
				toRight = true;
			left = toRight ? anchor.right : anchor.left - w;
		} else {
			left = anchor.centerX() - w / 2;
			boolean below = (arrowDirections & PopoverArrowDirectionUp) != 0
					&& (arrowDirections & PopoverArrowDirectionDown) == 0;
			if ((arrowDirections & PopoverArrowDirectionUp) != 0 && (arrowDirections & PopoverArrowDirectionDown) != 0)
				below = anchor.top - h < 0;
			if (below && anchor.bottom + h > groupHeight && anchor.top - h >= 0)
				below = false;
			else if (!below && anchor.top - h < 0 && anchor.bottom + h <= groupHeight)
				below = true;
			top = below ? anchor.bottom : anchor.top - h;
		}
		left = Math.max(0, Math.min(left, groupWidth - w));
		top = Math.max(0, Math.min(top, groupHeight - h));

		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width, height);
		params.leftMargin = left;
		params.topMargin = top;
		popoverView.setLayoutParams(params);

		group.addView(this, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		isDismissing = false;

		post(new Runnable() {
			@Override
			public void run() {
				if (delegate != null)
					delegate.popoverViewDidShow(PopoverViewGray.this);
			}
		});
	}

	public void dissmissPopover(boolean animated) {
		if (isDismissing)
			return;
		isDismissing = true;
		if (delegate != null)
			delegate.popoverViewWillDismiss(this);
		ViewGroup parent = (ViewGroup) getParent();
		if (parent != null)
			parent.removeView(this);
		if (delegate != null)
			delegate.popoverViewDidDismiss(this);
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Touches inside the panel reach its children first; what gets here is outside.
		if (event.getActionMasked() == MotionEvent.ACTION_DOWN && isShown()) {
			dissmissPopover(true);
		}
		return true;
	}
}
