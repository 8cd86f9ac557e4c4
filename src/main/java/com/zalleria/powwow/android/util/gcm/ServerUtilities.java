package com.zalleria.powwow.android.util.gcm;

import android.content.Context;
import android.util.Log;

import com.google.android.gcm.GCMRegistrar;
import com.zalleria.android.wenote.client.WenoteService;
import com.zalleria.powwow.android.util.Utils;

/**
 * Hands the GCM registration id to the API server (install.json devicetoken) and records the
 * outcome with GCMRegistrar. Called on the GCM service's worker thread.
 */
public final class ServerUtilities {

	public static void register(Context context, String regId) {
		try {
			WenoteService.BasicResultWrapper ret = new WenoteService().install(regId);
			if (ret != null && Utils.equals(ret.result, "0"))
				GCMRegistrar.setRegisteredOnServer(context, true);
		} catch (Throwable e) {
			Log.d("ServerUtilities", "register failed: " + e);
		}
	}

	public static void unregister(Context context, String regId) {
		GCMRegistrar.setRegisteredOnServer(context, false);
	}
}
