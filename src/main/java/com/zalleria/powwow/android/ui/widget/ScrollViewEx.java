/*
 * A ScrollView with no behaviour of its own; its three constructors forward to ScrollView's, and
 * the two taking an AttributeSet let it be inflated from layout XML.
 */
package com.zalleria.powwow.android.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

public class ScrollViewEx extends ScrollView {

	public ScrollViewEx(Context context) {
		super(context);
	}

	public ScrollViewEx(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ScrollViewEx(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
}
