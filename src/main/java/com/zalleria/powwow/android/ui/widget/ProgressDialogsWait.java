/*
 * Plain ProgressDialog with no added behaviour; its constructor only passes the context on.
 */
package com.zalleria.powwow.android.ui.widget;

import android.app.ProgressDialog;
import android.content.Context;

/**
 * The wait dialog Utils.ShowWait shows.
 */
public class ProgressDialogsWait extends ProgressDialog {

	public ProgressDialogsWait(Context context) {
		super(context);
	}
}
