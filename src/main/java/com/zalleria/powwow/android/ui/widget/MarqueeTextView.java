/*
 * TextView that selects itself in every constructor; marquee scrolling runs only while a TextView
 * is selected or focused, so a marquee ellipsize setting scrolls without focus.
 */
package com.zalleria.powwow.android.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

public class MarqueeTextView extends TextView { 

    public MarqueeTextView(Context context) {
        super(context);
        checkEditMode();
        enableMarquee();
    }

    public MarqueeTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        checkEditMode();
        enableMarquee();
    }

    public MarqueeTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        checkEditMode();
        enableMarquee();
    }

    /**
     * Public so callers can select the view again if something else clears its selection and the
     * marquee stops.
     */
    public void enableMarquee() {
        this.setSelected(true);
    }

	private void checkEditMode() {
		isInEditMode();
	}
}
