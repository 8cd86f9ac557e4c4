package com.zalleria.powwow.android.util;

import android.os.Handler;
import android.os.Looper;

public class WenoteUtils {

	/**
	 * Runs the runnable on the main (UI) thread.
	 */
	public static void post(Runnable runnable) {
		Handler handler = Utils.applicationHandler;
		if (handler == null)
			handler = new Handler(Looper.getMainLooper());
		handler.post(runnable);
	}
}
