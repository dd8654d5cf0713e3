// Stand-in for Google Play services' com.google.android.gms.analytics.HitBuilders (not served).
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public class HitBuilders {
    public static class EventBuilder {
        private final Map<String, String> mHit = new HashMap<>();

        public EventBuilder setCategory(String category) {
            mHit.put("&ec", category);
            return this;
        }

        public EventBuilder setAction(String action) {
            mHit.put("&ea", action);
            return this;
        }

        public EventBuilder setLabel(String label) {
            mHit.put("&el", label);
            return this;
        }

        /**
         * No "&t" of "event" is in the map, unlike the library's EventBuilder, whose constructor
         * sets it.
         */
        public Map<String, String> build() {
            return mHit;
        }
    }
}
