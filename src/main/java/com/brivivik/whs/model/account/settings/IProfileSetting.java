package com.brivivik.whs.model.account.settings;

/**
 * A setting's key and internal identity.
 */
public interface IProfileSetting {
    String getKey();
    String getIdentity();
}
