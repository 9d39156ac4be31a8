package com.brivivik.whs.app;

import java.util.Map;

/**
 * The app's settings: values stored in SharedPreferences, with the app's resources of the same
 * name as defaults.
 */
public interface IMoxiSharedPreferences {

    boolean contains(String key);
    Map<String, ?> getAll();
    void remove(String key);

    String getString(String key, String defValue);
    boolean getBoolean(String key, boolean defValue);
    int getInt(String key, int defValue);
    long getLong(String key, long defValue);
    String[] getStringArray(String key, String[] defValue);
    String getArrayString(String[] array, int index, String field, String defValue);

    void putString(String key, String value);
    void putBoolean(String key, boolean value);
    void putInt(String key, int value);
    void putLong(String key, long value);

    boolean isDevelopment();
    boolean showDevelopmentFeatures();
    String buildVersionText();
}
