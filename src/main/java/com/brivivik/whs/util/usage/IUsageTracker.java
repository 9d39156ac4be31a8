/*
 * Declares the usage tracker: starting and stopping tracking under an id, updating the MSO and
 * network, turning sending on or off, and sending views, events, timings and exceptions.
 */
package com.brivivik.whs.util.usage;

import android.content.Context;

/**
 * Sends usage events (views, events, timings, exceptions) to the analytics service.
 */
public interface IUsageTracker {
    void startTrackingWithID(String trackerID, Context context);
    void stopTracking();

    void updateMSO(String mso);
    void updateNetwork(String network);

    void enable();
    void disable();

    void sendView(String screen);
    void sendEventWithCategory(String category, String action, String label, Long value);
    /**
     * Same event as the four-argument form, with a status and a DRM type added.
     */
    void sendEventWithCategory(String category, String action, String label, Long value, String status, String drmType);
    void sendTimingWithCategory(String category, long interval, String name, String label);
    void sendException(boolean isFatal, String description);
    void sendException(boolean isFatal, Throwable exception);
}
