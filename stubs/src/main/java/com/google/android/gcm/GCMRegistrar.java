// Stand-in for the GCM client library's com.google.android.gcm.GCMRegistrar (the library and
// Google's push service are not available; only the members this app uses).
package com.google.android.gcm;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Keeps the registration id and the "registered on server" flag in the app's own preferences
 * ("com.google.android.gcm"). register() reaches no outside service, so the id stays "" until a
 * REGISTRATION intent (extra "registration_id") reaches the app's GCMBaseIntentService, which
 * stores it and calls onRegistered.
 */
public final class GCMRegistrar {
    private static final String PREFERENCES = "com.google.android.gcm";
    private static final String PROPERTY_REG_ID = "regId";
    private static final String PROPERTY_ON_SERVER = "onServer";

    private GCMRegistrar() {
    }

    /** The stand-in needs nothing from the device. */
    public static void checkDevice(Context context) {
    }

    /** The stand-in needs no manifest entries to be checked. */
    public static void checkManifest(Context context) {
    }

    /** Asks for a registration id; with no push service here, none comes unless one is delivered. */
    public static void register(Context context, String... senderIds) {
    }

    /** The stored registration id, or "". */
    public static String getRegistrationId(Context context) {
        return prefs(context).getString(PROPERTY_REG_ID, "");
    }

    static void setRegistrationId(Context context, String regId) {
        prefs(context).edit().putString(PROPERTY_REG_ID, regId).commit();
    }

    public static boolean isRegisteredOnServer(Context context) {
        return prefs(context).getBoolean(PROPERTY_ON_SERVER, false);
    }

    public static void setRegisteredOnServer(Context context, boolean flag) {
        prefs(context).edit().putBoolean(PROPERTY_ON_SERVER, flag).commit();
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }
}
