// Stand-in for Google Play services' com.google.android.gms.analytics.Tracker (not available; only
// the members this app uses). Nothing is sent anywhere.
package com.google.android.gms.analytics;

import java.util.Map;

/** Takes hits and drops them. */
public class Tracker {
    Tracker() {
    }

    public void enableAdvertisingIdCollection(boolean enabled) {
    }

    public void setScreenName(String screenName) {
    }

    public void send(Map<String, String> hit) {
    }
}
