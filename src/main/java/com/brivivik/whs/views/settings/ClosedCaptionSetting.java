/*
 * Builds the closed-caption settings screen from XML, loads each keyed list preference from saved
 * shared preferences, and broadcasts "closed_caption_settings_changed" when one of them changes. A
 * receiver for "finish_closed_caption_settings" then refreshes the caption preview and re-enables
 * or disables the edge-color list from the current edge type. The receiver is registered in
 * onCreate and unregistered in onDestroy.
 */
package com.brivivik.whs.views.settings;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceGroup;
import android.preference.PreferenceScreen;
import android.util.Log;

import com.brivivik.whs.R;
import com.brivivik.whs.app.BaseApplication;
import com.brivivik.whs.app.BasePreferenceFragment;
import com.brivivik.whs.app.MoxiSharedPreferences;
import com.brivivik.whs.views.settings.preferences.DescriptiveListPreference;

public class ClosedCaptionSetting extends BasePreferenceFragment implements Preference.OnPreferenceChangeListener {
    /* Constants */
    private static final String TAG = ClosedCaptionSetting.class.getSimpleName();
    /**
     * The edge-type list stores numeric strings, and the value 0 stands for no edge.
     */
    private static final int INDEX_CC_EDGE_TYPE_NONE = 0;
    
    private static final String KEY_MOCK_IMAGE_CC                     = "mock_closed_caption";
    /**
     * These keys are used both to find preferences in the XML screen and, in
     * setCustomPreferenceKeys, to read stored values from MoxiSharedPreferences.
     */
    public static final String CC_ACTIVATED                           = "closed_caption_activated";
    public static final String CC_TEXT_SIZE                           = "closed_caption_text_size";
    public static final String CC_TEXT_EDGE_TYPE                      = "closed_caption_text_edge_type";
    public static final String CC_CUSTOM_STYLE                        = "closed_caption_custom_style";
    public static final String CC_TEXT_COLOR                          = "closed_caption_text_color";
    public static final String CC_TEXT_EDGE_COLOR                     = "closed_caption_text_edge_color";
    public static final String CC_TEXT_BACKGROUND_COLOR               = "closed_caption_background_color";
    public static final String CC_TEXT_BACKGROUND_OPACITY             = "closed_caption_background_opacity";
    public static final String CC_TEXT_HIGHLIGHT_COLOR                = "closed_caption_text_highlight_color";
    public static final String CC_TEXT_HIGHLIGHT_OPACITY              = "closed_caption_text_highlight_opacity";
    public static final String CC_TEXT_FONT_FAMILY                    = "closed_caption_font_family";

    /* UI */
    private CCPreferenceCategory _imageClosedCaption;
    
    private DescriptiveListPreference _edgeColorList;
    private DescriptiveListPreference _edgeTypeList;
    private DescriptiveListPreference _fontFamilyList;
    
    /* Data Members */
    private BroadcastReceiver _finishUpdateSetting;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setupScreen();
        registerListener();
    }

    private void registerListener() {
        // Runs on each "finish_closed_caption_settings" broadcast: it redraws the mock caption
        // with the current style, then syncs the edge-color list's state with the edge type.
        _finishUpdateSetting = new BroadcastReceiver() {
                    
            @Override
            public void onReceive(Context context, Intent intent) {
                _imageClosedCaption.updateView();
                // parseInt throws NumberFormatException if the edge-type value is null or not
                // numeric.
                hideShowEdgeColorOption(Integer.parseInt(_edgeTypeList.getValue()));
            }
        };
        IntentFilter filters = new IntentFilter();
        filters.addAction("finish_closed_caption_settings");
        
        BaseApplication.registerNotificationReceiver(_finishUpdateSetting, filters);
    }

    private void setupScreen() {
        addPreferencesFromResource(R.xml.preferences_closed_caption);
        _imageClosedCaption = (CCPreferenceCategory)findPreference(KEY_MOCK_IMAGE_CC);
        
        _edgeColorList = (DescriptiveListPreference)findPreference(CC_TEXT_EDGE_COLOR);
        _edgeTypeList = (DescriptiveListPreference)findPreference(CC_TEXT_EDGE_TYPE);
        _fontFamilyList = (DescriptiveListPreference)findPreference(CC_TEXT_FONT_FAMILY);

        // On API 16 and later, the font list gets a different set of entries and values; older
        // devices keep the ones from the XML.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN ) {
            _fontFamilyList.setEntries(BaseApplication.getAppContext().getResources().getStringArray(R.array.pref_cc_font_family_entries_mayor_4_1));
            _fontFamilyList.setEntryValues(BaseApplication.getAppContext().getResources().getStringArray(R.array.pref_cc_font_family_values_mayor_4_1));
        }
        
        // This runs before setCustomPreferenceKeys reloads the values, so it uses whatever value
        // the edge-type list holds right after inflation.
        hideShowEdgeColorOption(Integer.parseInt(_edgeTypeList.getValue()));
        setCustomPreferenceKeys(this.getPreferenceScreen());
    }
    
    /**
     * We will enable and disable the "CC_EDGE color" depending on the selected option CC_EDGE_TYPE.
     * If "NONE" is selected we will disable the preference. 
     */
    private void hideShowEdgeColorOption(int index_selected){
        // Example: index 0 disables the edge-color list and makes it unselectable; any other
        // index, such as 2, enables it.
        Boolean activateOption = false;
        if (index_selected != INDEX_CC_EDGE_TYPE_NONE) {
            activateOption = true;
        }
        
        _edgeColorList.setEnabled(activateOption);
        _edgeColorList.setSelectable(activateOption);
    }
    
    /**
     * Walks the preference tree depth first. Only leaf ListPreferences that have a key get their
     * value set and this fragment as change listener; other leaves are left untouched.
     */
    private void setCustomPreferenceKeys(Preference p) {
            // If this preference is a container, then recursively process its children.
            if (p instanceof PreferenceGroup || p instanceof PreferenceScreen) {
                // PreferenceScreen extends PreferenceGroup, so this cast holds for both branches
                // of the test.
                PreferenceGroup pGroup = (PreferenceGroup) p;
                final int pCount = pGroup.getPreferenceCount();
                
                for (int i = 0; i < pCount; i++) {
                    setCustomPreferenceKeys(pGroup.getPreference(i));
                }
            }
            else {
                final String key = p.getKey();
                // The cast below requires every keyed ListPreference on this screen to be a
                // DescriptiveListPreference. The value is the stored string for the key; the outer
                // lookup's default is the same key read with a null default.
                if (key != null && p instanceof ListPreference) {
                    ((DescriptiveListPreference)p).setValue(MoxiSharedPreferences.getInstance().getString(p.getKey(), MoxiSharedPreferences.getInstance().getString(key, null)));
                    
                    // Only preferences reached here report changes, so only these trigger the
                    // settings-changed broadcast.
                    p.setOnPreferenceChangeListener(this);
                }
            }
    }
    
    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        Log.d(TAG, "onPreferenceChange: id_preferences: " + preference.getKey() + ", value: " + newValue);
        // Android calls this before the new value is stored, so listeners get the notification
        // before the preference holds the new value.
        sendNotification("closed_caption_settings_changed");
        
        // Returning true lets the new value be saved.
        return true;
    }
    
    @Override
    public void onDestroy() {
        super.onDestroy();
        
        // Balances the registration made in registerListener during onCreate.
        BaseApplication.unregisterNotificationReceiver(_finishUpdateSetting);
    }
}
