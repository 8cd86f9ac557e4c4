// Stand-in for Google Play services' com.google.android.gms.analytics.GoogleAnalytics (not
// available; only the members this app uses). Nothing is sent anywhere.
package com.google.android.gms.analytics;

import android.content.Context;

/** Hands out trackers that send nothing. */
public class GoogleAnalytics {
    private static GoogleAnalytics instance;

    private GoogleAnalytics() {
    }

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null)
            instance = new GoogleAnalytics();
        return instance;
    }

    /** A tracker for the given tracker-settings xml resource. */
    public Tracker newTracker(int configResId) {
        return new Tracker();
    }
}
