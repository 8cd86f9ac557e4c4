package com.zalleria.powwow.android.ui.widget;

import android.app.ProgressDialog;
import android.content.Context;

/**
 * The progress dialog fragments show while they wait.
 */
public class ProgressDialogs extends ProgressDialog {

	public ProgressDialogs(Context context) {
		super(context);
	}
}
