// Stand-in for the Google Analytics SDK v3 (com.google.analytics.tracking.android): sends nothing, hands hits on to android.util.Log.
package com.google.analytics.tracking.android;

/**
 * Dispatcher of queued hits. Here hits are handed on as they are sent, so nothing waits in a queue.
 */
public class GAServiceManager {

    private static final GAServiceManager s_instance = new GAServiceManager();

    public static GAServiceManager getInstance() {
        return s_instance;
    }

    public void setLocalDispatchPeriod(int dispatchPeriodInSeconds) {
    }

    public void dispatchLocalHits() {
    }
}
