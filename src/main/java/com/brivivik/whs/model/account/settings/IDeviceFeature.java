package com.brivivik.whs.model.account.settings;

/**
 * A feature a device reports, with its version.
 */
public interface IDeviceFeature {
    String getIdentity();
    int getVersion();
}
