package com.zalleria.powwow.android.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageButton;

/**
 * ImageButton that keeps clicking while it is held down: the first repeat comes after
 * INITIAL_DELAY ms, then one every REPEAT_INTERVAL ms until release. A short tap clicks once.
 */
public class AutoRepeatImageButton extends ImageButton {

	private static final long INITIAL_DELAY = 500;
	private static final long REPEAT_INTERVAL = 100;

	private boolean repeated = false;

	private final Runnable repeatClick = new Runnable() {
		@Override
		public void run() {
			if (isPressed() && isEnabled()) {
				repeated = true;
				performClick();
				postDelayed(this, REPEAT_INTERVAL);
			}
		}
	};

	public AutoRepeatImageButton(Context context) {
		super(context);
	}

	public AutoRepeatImageButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public AutoRepeatImageButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			repeated = false;
			removeCallbacks(repeatClick);
			postDelayed(repeatClick, INITIAL_DELAY);
			break;
		case MotionEvent.ACTION_UP:
			removeCallbacks(repeatClick);
			if (repeated) {
				// The held clicks already ran; the release must not add one more.
				setPressed(false);
				return true;
			}
			break;
		case MotionEvent.ACTION_CANCEL:
			removeCallbacks(repeatClick);
			break;
		}
		return super.onTouchEvent(event);
	}

	@Override
	protected void onDetachedFromWindow() {
		removeCallbacks(repeatClick);
		super.onDetachedFromWindow();
	}
}
