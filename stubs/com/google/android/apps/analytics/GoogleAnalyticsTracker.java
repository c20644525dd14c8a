/*
 * Stand-in for the old Google Analytics tracker (not served): AnalyticsUtils' page views and events
 * are written to the Android log and go nowhere else.
 */
package com.google.android.apps.analytics;

import android.util.Log;

public class GoogleAnalyticsTracker {

    private static final String TAG = "GoogleAnalyticsTracker";

    public void trackPageView(String page) {
        Log.d(TAG, "page view " + page);
    }

    public void trackEvent(String category, String action, String label, int value) {
        Log.d(TAG, "event " + category + "/" + action + "/" + label + " = " + value);
    }
}
