package com.zalleria.powwow.android.ui.widget;

import android.view.View;

/**
 * Base of listeners that pass a chosen view on to their owner.
 */
public class BaseListenerEx {

	/**
	 * Hands the view to owner when it is a View.OnClickListener.
	 */
	public void ClickView(Object owner, View v) {
		if (owner instanceof View.OnClickListener)
			((View.OnClickListener) owner).onClick(v);
	}
}
