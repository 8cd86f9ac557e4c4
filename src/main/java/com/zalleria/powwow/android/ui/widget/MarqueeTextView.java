package com.zalleria.powwow.android.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

public class MarqueeTextView extends TextView { 

    public MarqueeTextView(Context context) {
        super(context);
        checkEditMode();
        rotate();
    }

    public MarqueeTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        checkEditMode();
        rotate();
    }

    public MarqueeTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        checkEditMode();
        rotate();
    }

    /**
     * Selecting the view starts the marquee. Calling this again restarts scrolling if the
     * selection was cleared.
     */
    public void rotate() {
        this.setSelected(true);
    }

	private void checkEditMode() {
		isInEditMode();
	}
}
