// Stand-in for the Google Analytics SDK v3 (com.google.analytics.tracking.android): sends nothing, hands hits on to android.util.Log.
package com.google.analytics.tracking.android;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

/**
 * Tracker for one property. Values set on it go with every later hit; each hit is logged.
 */
public class Tracker {

    private static final String TAG = Tracker.class.getSimpleName();

    private final GoogleAnalytics _analytics;
    private final Map<String, String> _values = new HashMap<String, String>();

    Tracker(GoogleAnalytics analytics, String trackingId) {
        _analytics = analytics;
        _values.put("&tid", trackingId);
    }

    public synchronized void set(String key, String value) {
        _values.put(key, value);
    }

    public synchronized void send(Map<String, String> params) {
        if (!_analytics.isAppOptOut()) {
            Map<String, String> hit = new HashMap<String, String>(_values);
            hit.putAll(params);
            Log.d(TAG, "hit " + hit);
        }
    }
}
