/*
 * Reacts to broadcasts: when the delivered action is the connectivity-change action, it passes the
 * shared Utils.mApps object to Utils.onlyAvailableMobileNetwork; any other action is only logged.
 */
package com.zalleria.powwow.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.util.Log;

import com.zalleria.powwow.android.util.Utils;

public class ConnectivityActionReceiver extends BroadcastReceiver {
    String action;

    @Override
    public void onReceive(Context context, Intent intent) {
        action = intent.getAction();
        Log.d("TestReceiver", "action : " + action);
        if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
            Utils.onlyAvailableMobileNetwork(Utils.mApps);
        }
    }
}
