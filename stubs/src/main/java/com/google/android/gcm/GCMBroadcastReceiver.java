// Stand-in for the GCM client library's com.google.android.gcm.GCMBroadcastReceiver (the library
// and Google's push service are not available).
package com.google.android.gcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Hands each GCM broadcast (REGISTRATION, RECEIVE) to the app's <package>.GCMIntentService.
 * Manifest: receiver with intent-filter actions com.google.android.c2dm.intent.RECEIVE and
 * .REGISTRATION, category = the app's package.
 */
public class GCMBroadcastReceiver extends BroadcastReceiver {
    @Override
    public final void onReceive(Context context, Intent intent) {
        Intent service = new Intent(intent);
        service.setClassName(context, context.getPackageName() + ".GCMIntentService");
        context.startService(service);
    }
}
