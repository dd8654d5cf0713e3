// Stand-in for Flurry analytics' com.flurry.android.FlurryAgent (not served): does nothing.
package com.flurry.android;

import android.content.Context;

import java.util.Map;

public final class FlurryAgent {
    private FlurryAgent() {
    }

    public static void logEvent(String event) {
    }

    public static void logEvent(String event, Map<String, String> params) {
    }

    public static void setLogEnabled(boolean enabled) {
    }

    public static void setLogEvents(boolean enabled) {
    }

    /**
     * The key is ignored and no session starts, unlike Flurry, whose init sets the agent up with
     * that key.
     */
    public static void init(Context context, String apiKey) {
    }
}
