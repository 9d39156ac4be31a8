/*
 * Builds the guide settings screen from an XML resource with two lists: a multi-select list of
 * channel types and a single-choice station sort list. onCreate fills the channel type list. Each
 * entry's checked default comes from a stored preference or, failing that, from a boolean resource
 * with the same name. loadLabels turns the sort keys into localized labels and drops the media
 * player option unless a stored flag allows it. A change to either list is passed to
 * sendNotificationKey with that preference's key.
 */
package com.brivivik.whs.views.settings;

import android.annotation.TargetApi;
import android.content.res.Resources;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;

import com.brivivik.whs.R;
import com.brivivik.whs.app.BaseApplication;
import com.brivivik.whs.app.BasePreferenceFragment;
import com.brivivik.whs.app.MoxiSharedPreferences;
import com.brivivik.whs.views.settings.preferences.MultiSelectListPreference;

import java.util.ArrayList;

public class GuideSettings extends BasePreferenceFragment implements Preference.OnPreferenceChangeListener
{
    /**
     * Key of the channel type preference; onCreate casts it to the custom
     * MultiSelectListPreference, so the XML must declare it with that type.
     */
    public static final String PREF_KEY_GUIDE_SETTING = "guide_settings";
    public static final String PREF_STATION_SORT = "station_sort";
    /**
     * Sort key matched by loadLabels to decide whether the media player entry is kept or dropped.
     */
    private static final String KEY_MEDIA_PLAYER_OPTION = "pref_guide_label_sort_mediaPlayer";
	/**
	 * Parallel to _stringsValues: index i of the labels always pairs with index i of the values
	 * once loadLabels has run.
	 */
	private String[] _stringsLabels;
	/**
	 * First holds the full resource array of sort values, then loadLabels replaces it with the
	 * filtered array, so it must be read only after that call.
	 */
	private String[] _stringsValues;
	
    public static final String PREF_VISIBLE_STATIONS_TYPE_LOCAL_ACCESS = "visible_stations_type_local_access";
    public static final String PREF_VISIBLE_STATIONS_TYPE_EDUCATIONAL_ACCESS = "visible_stations_type_educational_access";
    public static final String PREF_VISIBLE_STATIONS_TYPE_PPV = "visible_stations_type_ppv";
    public static final String PREF_VISIBLE_STATIONS_TYPE_MUSIC = "visible_stations_type_music";
    public static final String PREF_VISIBLE_STATIONS_TYPE_GOVERNMENT_ACCESS = "visible_stations_type_government_access";
    public static final String PREF_VISIBLE_STATIONS_TYPE_VOD = "visible_stations_type_vod";
    public static final String PREF_WATCH_DEVICE = "watch_device";
	
    @TargetApi(11)
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences_guide);
        
        Resources res = getResources();
        
        MultiSelectListPreference listPreferenceChannelType = (MultiSelectListPreference) findPreference(PREF_KEY_GUIDE_SETTING);

        // Channel types
        String channelTypeEntries[] = res.getStringArray(R.array.pref_guide_label_channels_type);
        listPreferenceChannelType.setEntries(channelTypeEntries);
        
        //Default values
        String defaultChannelTypeEntriesKey[] = res.getStringArray(R.array.pref_guide_label_channels_type_values);
        // Checked flags line up by index with the channel type value keys, which double as
        // preference and resource names.
        boolean defaultChannelTypeEntries[] = new boolean[defaultChannelTypeEntriesKey.length];
		MoxiSharedPreferences sharedPrefs = MoxiSharedPreferences.getInstance();

		for(int i=0; i < defaultChannelTypeEntriesKey.length; i++) {
			boolean value;
			// A value the user already saved wins. Otherwise a bool resource named after the key
			// supplies the default. getIdentifier returns 0 when no such resource exists, and that
			// case falls back to false.
			if(sharedPrefs.contains(defaultChannelTypeEntriesKey[i])){
				value = sharedPrefs.getBoolean(defaultChannelTypeEntriesKey[i], false);
			}
			else {
				int resId = res.getIdentifier(defaultChannelTypeEntriesKey[i], "bool", BaseApplication.getAppContext().getPackageName());
				value = (resId != 0) ? res.getBoolean(resId) : false;
			}
			defaultChannelTypeEntries[i] = value;
		}
    	// Defaults are set before the entry values, and both arrays come from the same values
    	// resource, so their lengths match.
    	listPreferenceChannelType.setDefaultEntries(defaultChannelTypeEntries);
 
        // Values for channel types
        channelTypeEntries = res.getStringArray(R.array.pref_guide_label_channels_type_values);
        // Labels and values must have equal lengths so each shown label maps to one stored key.
        listPreferenceChannelType.setEntryValues(channelTypeEntries);
        
        listPreferenceChannelType.setOnPreferenceChangeListener(this);       
        
        ListPreference listPreferenceStation =  (ListPreference) findPreference(PREF_STATION_SORT);
        listPreferenceStation.setOnPreferenceChangeListener(this);
        
        String stringskeys[] = res.getStringArray(R.array.pref_guide_label_sort_channels_keys);
        // Must be assigned before loadLabels, which reads it by the same index as the keys array.
        _stringsValues = res.getStringArray(R.array.pref_guide_label_sort_channels_values);
        
        loadLabels(stringskeys);
        
        // create the entries and entry values.
        listPreferenceStation.setEntries(_stringsLabels);
        listPreferenceStation.setEntryValues(_stringsValues);
    }
	/**
	 * Resolves a string resource by its name; each sort key is itself the name of its label
	 * resource.
	 */
	private String getString(String key) {
		int id = getResources().getIdentifier(key,"string", BaseApplication.getAppContext().getPackageName());
		return BaseApplication.getAppContext().getResources().getString(id);
	}
    private void loadLabels(String[] stringskeys) {

        ArrayList<String> resultLabels = new ArrayList<String>();
        ArrayList<String> resultValues = new ArrayList<String>();

        // Read once per call; the default false hides the media player option.
        Boolean supportMediaPlayer = MoxiSharedPreferences.getInstance().getBoolean("mobile_mp_supported", false);

        for(int i = 0; i < stringskeys.length; i++){
            //check whether the mediaplayer should be shown or not.
            if(stringskeys[i].equals(KEY_MEDIA_PLAYER_OPTION)){
                if(supportMediaPlayer){
                    resultLabels.add(getString(stringskeys[i]));
                    resultValues.add(_stringsValues[i]);
                }
            }else{ //any other labels should be added.
                resultLabels.add(getString(stringskeys[i]));
                resultValues.add(_stringsValues[i]);
            }
        }

        _stringsLabels = resultLabels.toArray(new String[resultLabels.size()]);
        // Sized from resultLabels, which always has the same length as resultValues because both
        // grow together.
        _stringsValues = resultValues.toArray(new String[resultLabels.size()]);

    }

	@Override
	public boolean onPreferenceChange(Preference pref, Object newValue) {
		// Returning true lets the new value be stored after the notification is sent.
		sendNotificationKey(pref.getKey());
		return true;
	}
}
