package com.brivivik.whs.app;

import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.util.DisplayMetrics;

/**
 * The app's Resources. Identifiers asked for without a package are looked up in the app's own
 * package, so a setting key can be used directly as a resource name.
 */
public class MoxiResources extends Resources {

    private final String _packageName;

    public MoxiResources(AssetManager assets, DisplayMetrics metrics, Configuration config, String packageName) {
        super(assets, metrics, config);
        _packageName = packageName;
    }

    @Override
    public int getIdentifier(String name, String defType, String defPackage) {
        return super.getIdentifier(name, defType, defPackage != null ? defPackage : _packageName);
    }
}
