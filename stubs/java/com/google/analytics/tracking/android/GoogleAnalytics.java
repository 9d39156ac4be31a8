// Stand-in for the Google Analytics SDK v3 (com.google.analytics.tracking.android): sends nothing, hands hits on to android.util.Log.
package com.google.analytics.tracking.android;

import android.content.Context;

/**
 * Entry point handing out trackers. The app-wide opt-out silences them.
 */
public class GoogleAnalytics {

    private static GoogleAnalytics s_instance;

    private final Logger _logger = new Logger();
    private volatile boolean _appOptOut;

    private GoogleAnalytics() {
    }

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (s_instance == null) {
            s_instance = new GoogleAnalytics();
        }
        return s_instance;
    }

    public Logger getLogger() {
        return _logger;
    }

    public Tracker getTracker(String trackingId) {
        return new Tracker(this, trackingId);
    }

    public void setAppOptOut(boolean optOut) {
        _appOptOut = optOut;
    }

    boolean isAppOptOut() {
        return _appOptOut;
    }
}
