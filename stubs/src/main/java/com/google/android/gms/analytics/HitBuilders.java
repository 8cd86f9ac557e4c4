// Stand-in for Google Play services' com.google.android.gms.analytics.HitBuilders (not available;
// only the members this app uses).
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

/** Builders of the hit maps Tracker.send takes. */
public class HitBuilders {

    /**
     * Hit keys here are plain words (hitType, category, action, label), while the library's
     * builders use parameter keys such as &t, &ec, &ea and &el.
     */
    public static class ScreenViewBuilder {
        public Map<String, String> build() {
            Map<String, String> hit = new HashMap<String, String>();
            hit.put("hitType", "screenview");
            return hit;
        }
    }

    public static class EventBuilder {
        private final Map<String, String> hit = new HashMap<String, String>();

        public EventBuilder() {
            hit.put("hitType", "event");
        }

        public EventBuilder setCategory(String category) {
            hit.put("category", category);
            return this;
        }

        public EventBuilder setAction(String action) {
            hit.put("action", action);
            return this;
        }

        public EventBuilder setLabel(String label) {
            hit.put("label", label);
            return this;
        }

        public Map<String, String> build() {
            return new HashMap<String, String>(hit);
        }
    }
}
