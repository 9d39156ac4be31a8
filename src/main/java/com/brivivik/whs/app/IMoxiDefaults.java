package com.brivivik.whs.app;

/**
 * Process-wide defaults of the app.
 */
public interface IMoxiDefaults {
}
