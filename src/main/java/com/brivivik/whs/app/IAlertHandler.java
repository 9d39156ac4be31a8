package com.brivivik.whs.app;

/**
 * Shows the alerts broadcast by the app while it is enabled.
 */
public interface IAlertHandler {
    void enableAlerts();
    void disableAlerts();
    boolean isEnabled();
}
