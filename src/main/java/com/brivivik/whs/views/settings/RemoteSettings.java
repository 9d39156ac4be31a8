/*
 * An empty preference screen: onCreate only delegates to BasePreferenceFragment and loads no
 * preference resource, so it adds no preferences of its own.
 */
package com.brivivik.whs.views.settings;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.Bundle;

import com.brivivik.whs.app.BasePreferenceFragment;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class RemoteSettings extends BasePreferenceFragment
{
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }
}
