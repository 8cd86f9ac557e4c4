/*
 * Non-instantiable holder of one check comparing Build.VERSION.SDK_INT with HONEYCOMB_MR2 (API
 * level 13).
 */
package com.zalleria.powwow.android.util;

import android.os.Build;

/**
 * Platform version checks.
 */
public class AndroidVersion {

	private AndroidVersion() {
	}

	public static boolean isHoneycombMr2OrHigher() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2;
	}
}
