/*
 * Builds the developer settings screen. It shows two stored IDs and the build version as titles,
 * wires buttons that broadcast an image reload or crash the app, generates test-alert rows from a
 * string array, and listens to several preferences and switches. A change to either ID preference
 * retitles it and hides the keyboard. Other changes broadcast "development_settings_changed".
 * Every change then broadcasts its own key.
 */
package com.brivivik.whs.views.settings;

import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceScreen;
import android.view.View;

import com.brivivik.whs.R;
import com.brivivik.whs.app.BasePreferenceFragment;
import com.brivivik.whs.app.MoxiSharedPreferences;
import com.brivivik.whs.views.settings.preferences.ButtonPreference;
import com.brivivik.whs.views.settings.preferences.MoxiSwitchPreference;

import java.util.Arrays;

public class DevelopmentSettings extends BasePreferenceFragment implements Preference.OnPreferenceChangeListener, MoxiSwitchPreference.OnSwitchPreferenceChangeListener {

    /* Constants */
    public static final String PREF_WATCH_DEFAULT_SETTINGS = "watch_settings_check";
    public static final String PREF_DISABLE_STREAMABLE_STATIONS = "streamable_stations_check";
    public static final String PREF_KEY_ALERT_TEST_SETTING = "alerts_test";
    
    /* Data Members */
    private MoxiSwitchPreference _watchDefaultSettingsCheckbox;
    private MoxiSwitchPreference _disableStreamableStationCheckbox;

    private Preference _usageTrackerIdPref;
    private Preference _mscRegistrationIdPref;
    
    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		addPreferencesFromResource(R.xml.preferences_development);
		
		final Preference pref = findPreference("show_development_features");
		pref.setOnPreferenceChangeListener(this);
		
		_usageTrackerIdPref = findPreference("development_usage_tracker_id");
		// With nothing stored, the title is an empty string.
		_usageTrackerIdPref.setTitle(MoxiSharedPreferences.getInstance().getString(_usageTrackerIdPref.getKey(), ""));
		_usageTrackerIdPref.setOnPreferenceChangeListener(this);

		_mscRegistrationIdPref = findPreference("development_msc_registration_id");
		_mscRegistrationIdPref.setTitle(MoxiSharedPreferences.getInstance().getString(_mscRegistrationIdPref.getKey(), ""));
		_mscRegistrationIdPref.setOnPreferenceChangeListener(this);
		
		Preference pref2 = findPreference("buildVersionText");
		pref2.setTitle(MoxiSharedPreferences.getInstance().buildVersionText());
	
		
		final ButtonPreference buttonPref = (ButtonPreference)findPreference("reload_station_logos");
		buttonPref.setWidgetOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				sendNotification("images_reload");	
			}
		});
		
		final ButtonPreference crashPref = (ButtonPreference)findPreference("crash_app");
		crashPref.setWidgetOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Integer division by zero throws ArithmeticException on the UI thread; nothing
				// catches it, so the app crashes.
				int i = 12;
				final int j = 0;
				int k = (i / j);  //java.lang.ArithmeticException
			}
		});
		
		final  PreferenceScreen prefScreen = (PreferenceScreen) findPreference(PREF_KEY_ALERT_TEST_SETTING);
        addUpButtonSubPreferenceScreen(PREF_KEY_ALERT_TEST_SETTING);
        
        final String[] alerts = getResources().getStringArray(R.array.pref_dev_alerts);
        // One builder is reused for every title; setLength(0) clears it on each pass.
        final StringBuilder title = new StringBuilder(32);
        for (int i = 0; i < alerts.length; ++i) {
            // Each entry needs at least two comma-separated fields, or attributes[1] throws.
            // Example: "Name,id,a,b" gives the title "Name(id)" and the alert arguments {"a","b"}.
            final String[] attributes = alerts[i].split(",");
            
            final Preference alertPref = new Preference(getActivity());
            
            title.setLength(0);
            title.append(attributes[0]).append("(").append(attributes[1]).append(")");
            
            alertPref.setTitle(title.toString());
            alertPref.setPersistent(false);
            alertPref.setEnabled(true);
            // Each listener captures its own attributes array from this iteration.
            alertPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    final String[] args;
                    if (attributes.length > 2) {
                        args = Arrays.copyOfRange(attributes, 2, attributes.length);
                    }
                    else {
                        // With exactly two fields, the alert gets null instead of an empty
                        // argument array.
                        args = null;
                    }

                    // The second field is used as the alert identifier; the first field appears
                    // only in the row title.
                    MoxiSharedPreferences.displayAlert(attributes[1], null, args);
                    
                    return true;
                }
            });
            
            prefScreen.addPreference(alertPref);
        }
        
        _disableStreamableStationCheckbox = (MoxiSwitchPreference)findPreference(PREF_DISABLE_STREAMABLE_STATIONS);
        _disableStreamableStationCheckbox.setOnSwitchPreferenceChangeListener(this);
        
        _watchDefaultSettingsCheckbox = (MoxiSwitchPreference) findPreference(PREF_WATCH_DEFAULT_SETTINGS);
        _watchDefaultSettingsCheckbox.setOnSwitchPreferenceChangeListener(this);
	}

	@Override
	public boolean onPreferenceChange(Preference pref, Object newValue) {
		if (pref == _usageTrackerIdPref || pref == _mscRegistrationIdPref) {
			// Shows the new value as the title right away, since the listener runs before the
			// value is stored.
			pref.setTitle((String)newValue);
			// getActivity() is null once the fragment is detached, so the keyboard step is skipped
			// then.
			if (getActivity() != null) {
			    MoxiSharedPreferences.hideKeyboardWithDelay(getActivity(), 100);
			}
		}
		else {
			sendNotification("development_settings_changed");
		}
		
		// Runs for every change, so a non-ID preference sends two notifications: the generic one
		// and one named by its key.
		sendNotification(pref.getKey());
		
		// Returning true lets the new value be stored.
		return true;
	}

    @Override
    public boolean onSwitchPreferenceChange(Preference preference, Object newValue) {
        // Switches send the same pair of notifications as non-ID preferences in
        // onPreferenceChange.
        sendNotification("development_settings_changed");
        
        sendNotification(preference.getKey());

        return true;
    }
}
