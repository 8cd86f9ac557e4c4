/*
 * Builds AlertDialogs with the Holo light theme on API 14 and later and with the default theme on
 * older versions, only through create, because both constructors are private.
 */
package com.zalleria.powwow.android.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Build;

public class LightAlertDialog extends AlertDialog {
	public static AlertDialog create(Context context) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			return new LightAlertDialog(context, THEME_HOLO_LIGHT);
		} else {
			return new LightAlertDialog(context);
		}
	}

	private LightAlertDialog(Context context, int theme) {
		super(context, theme);
	}

	private LightAlertDialog(Context context) {
		super(context);
	}
}
