package com.brivivik.whs.model.account.settings;

/**
 * A profile setting that carries a value.
 */
public interface IValueSetting extends IProfileSetting {
    String getValue();
    void setValue(String value);
}
