/*
 * Keeps three development flags in memory in a lazily created single instance and refreshes them
 * whenever a "development_settings_changed" notification arrives. Construction registers the
 * receiver with BaseApplication first and then loads the flags, so the getters return loaded
 * values from the first call. Each flag is read from MoxiSharedPreferences, with a boolean
 * resource as the default value. Calling shutdown unregisters the receiver.
 */
package com.brivivik.whs.util.preferences;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.brivivik.whs.R;
import com.brivivik.whs.app.BaseApplication;
import com.brivivik.whs.app.MoxiSharedPreferences;

/**
 * Development class holds the development settings and reloads them when they change.
 *
 * @see BroadcastReceiver
 */
public class Development extends BroadcastReceiver {

    /**
     * Preference keys; reloadSettings reads each flag under these names.
     */
    public static final String PREF_DISABLE_STREAMABLE_STATIONS ="streamable_stations_check",
                                PREF_DISABLE_ON_NETWORK_STATIONS = "on_network_check_disabled",
                                PREF_WATCH_DEFAULT_SETTINGS = "watch_settings_check";

    private boolean _disableStreamingCheck,
                    _disableOnNetworkCheck,
                    _watchDefaultSettings;

    /**
     * Created on the first getInstance call. Calling shutdown does not clear it, so later
     * getInstance calls return the same instance, which then keeps its last loaded values.
     */
    private static Development s_instance = null;

    public static Development getInstance(){
        if (s_instance == null){
            s_instance = new Development();
        }
        return s_instance;
    }

    private Development(){
        IntentFilter notificationFilter = new IntentFilter();
        // Must match the action string checked in onReceive; changing one without the other stops
        // reloads.
        notificationFilter.addAction("development_settings_changed");
        BaseApplication.registerNotificationReceiver(this, notificationFilter);

        reloadSettings();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Only this action triggers a reload; any other action received is ignored.
        if (intent.getAction().equals("development_settings_changed")) {
            reloadSettings();
        }
    }

    /**
     * Overwrites all three flags on every call, so each reload reflects the current stored
     * preferences or the resource defaults.
     */
    private void reloadSettings(){
        MoxiSharedPreferences msp = MoxiSharedPreferences.getInstance();

        _disableStreamingCheck = msp.getBoolean(PREF_DISABLE_STREAMABLE_STATIONS,
                BaseApplication.getAppContext().getResources().getBoolean(R.bool.streamable_stations_check));
        _disableOnNetworkCheck = msp.getBoolean(PREF_DISABLE_ON_NETWORK_STATIONS,
                BaseApplication.getAppContext().getResources().getBoolean(R.bool.on_network_check_disabled));
        _watchDefaultSettings = msp.getBoolean(PREF_WATCH_DEFAULT_SETTINGS,
                BaseApplication.getAppContext().getResources().getBoolean(R.bool.watch_settings_check));
    }

    public boolean getDisableStreamingCheck(){
        return _disableStreamingCheck;
    }

    public boolean getDisableOnNetworkCheck(){
        return _disableOnNetworkCheck;
    }

    public boolean getWatchDefaultSettings(){
        return _watchDefaultSettings;
    }


    public void shutdown() {
        BaseApplication.unregisterNotificationReceiver(this);
    }
}
