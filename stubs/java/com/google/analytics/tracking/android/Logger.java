// Stand-in for the Google Analytics SDK v3 (com.google.analytics.tracking.android): sends nothing, hands hits on to android.util.Log.
package com.google.analytics.tracking.android;

/**
 * Level of the analytics diagnostics. This stand-in has none to filter: its only output is the hit log.
 */
public class Logger {

    public enum LogLevel {
        ERROR
    }

    public void setLogLevel(LogLevel level) {
    }
}
