// Stand-in for the Google Analytics SDK v3 (com.google.analytics.tracking.android): sends nothing, hands hits on to android.util.Log.
package com.google.analytics.tracking.android;

/**
 * Parameter names of a hit.
 */
public class Fields {

    public static final String SCREEN_NAME = "&cd";

    public static String customDimension(int index) {
        return "&cd" + index;
    }
}
