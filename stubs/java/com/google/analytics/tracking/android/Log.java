// Stand-in for the Google Analytics SDK v3 (com.google.analytics.tracking.android): sends nothing, hands hits on to android.util.Log.
package com.google.analytics.tracking.android;

/**
 * Log of the analytics library.
 */
public class Log {

    private static final String TAG = "GAV3";

    public static void e(String msg) {
        android.util.Log.e(TAG, msg);
    }
}
