/*
 * Builds the sync settings screen for the active device and keeps it current. onCreate loads the
 * preferences, relabels several of them and wires the device list and the sync button. It also
 * registers a receiver whose three actions each rerun heedMoxiEvent, which redraws the device row
 * and the button from the active device's syncing state. A button tap reads the chosen data types
 * and direction from shared preferences, records a usage event and asks the active device to
 * synchronize. Picking another device in the list activates it from the active device's account.
 * The receiver is unregistered in onDestroy.
 */
package com.brivivik.whs.views.settings;

import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.preference.Preference;
import android.util.Log;
import android.view.View;

import com.brivivik.whs.R;
import com.brivivik.whs.app.BaseApplication;
import com.brivivik.whs.app.BasePreferenceFragment;
import com.brivivik.whs.app.IMoxiSharedPreferences;
import com.brivivik.whs.app.MoxiSharedPreferences;
import com.brivivik.whs.model.account.IMoxi;
import com.brivivik.whs.model.account.Moxi;
import com.brivivik.whs.util.DateExtensions;
import com.brivivik.whs.util.usage.UsageTracker;
import com.brivivik.whs.views.settings.preferences.ButtonPreference;
import com.brivivik.whs.views.settings.preferences.DescriptiveListPreference;
import com.brivivik.whs.views.settings.preferences.MoxiListPreference;

@TargetApi(11)
public class SyncSettings extends BasePreferenceFragment implements Preference.OnPreferenceChangeListener
{
    private static final String TAG = SyncSettings.class.getSimpleName();
    private MoxiListPreference _devicePreference;
    private ButtonPreference _syncButtonPreference;
    /**
     * Kept so onDestroy can unregister it. onDestroy then sets it to null, and the receiver checks
     * for null before doing anything.
     */
    private BroadcastReceiver _receiver;

    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences_sync);

        IntentFilter filter = new IntentFilter();
        filter.addAction("moxi.activate");
        filter.addAction("message_add");
        filter.addAction("message_remove");

        _receiver = new BroadcastReceiver() {

            public void onReceive(Context context, Intent intent)
            {
                // Once onDestroy has cleared the field, any broadcast delivered late is ignored
                // instead of updating preferences of a destroyed fragment.
                if(_receiver != null)
                {
                    String action = intent.getAction();

                    // Each of the three actions leads to the same full refresh, so there is no
                    // per-action handling.
                    if (action.equals("moxi.activate") || action.equals("message_add") || action.equals("message_remove")) {
                        Log.i(TAG, "onReceive: " + intent.getAction());
                        heedMoxiEvent();
                    }
                }
            }
        };

        // Registered through BaseApplication; it is paired with the unregister call in onDestroy.
        BaseApplication.registerNotificationReceiver(_receiver, filter);

        //  Refresh summaries
        findPreference("setting_sync_media_player").setTitle(
                getString(R.string.pref_sync_category_media_player));
        findPreference("do_sync_summary").setTitle(getString(R.string.pref_sync_summary_do_sync));

        DescriptiveListPreference listPref = (DescriptiveListPreference) findPreference("sync_type");
        listPref.setEntries(new String[]
                {
                        getString(R.string.pref_sync_label_direction_merge),
                        getString(R.string.pref_sync_label_direction_copy),
                        getString(R.string.pref_sync_label_direction_replace),
                });

        // Both preference fields must be assigned before the heedMoxiEvent call at the end of
        // onCreate, which uses _devicePreference without a null check.
        _devicePreference = (MoxiListPreference) findPreference("current_device");
        _devicePreference.setOnPreferenceChangeListener(this);

        _syncButtonPreference = (ButtonPreference) findPreference("sync_type_do");
        // ButtonPreference attaches its touch handling only when a listener is already set at bind
        // time, so this must happen during onCreate.
        _syncButtonPreference.setWidgetOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleSyncButton();
            }
        });

        // Initial refresh, so the screen shows the current device state before any broadcast
        // arrives.
        heedMoxiEvent();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (_receiver != null) {
            BaseApplication.unregisterNotificationReceiver(_receiver);
            _receiver = null;
        }
    }

    /**
     * Does nothing when no device is active. While the device is syncing, the button widget is
     * disabled, the title names the device and the device row reads as syncing now. Otherwise the
     * button gets its normal title and the device row shows the last sync text.
     */
    private void heedMoxiEvent()
    {
        IMoxi moxi = Moxi.activeMoxi();
        if(moxi != null)
        {
            if (_syncButtonPreference != null)
            {
                _syncButtonPreference.setWidgetEnabled(!moxi.getSyncing());
                if (!_syncButtonPreference.isWidgetEnabled())
                {
                    String title = getString(R.string.syncing_device);
                    _syncButtonPreference.setTitle(String.format(title, moxi.getName()));
                    _devicePreference.setWidgetTitle(R.string.syncing_now);
                }
                else
                {
                    _syncButtonPreference.setTitle(R.string.pref_sync_label_do_sync);

                    String lastSync = moxi.getLastSynced();
                    // The time of day is added only for a sync dated today, in 12-hour format. An
                    // older sync shows just the getLastSynced text.
                    if (DateExtensions.isToday(moxi.getLastSyncDate()))
                        lastSync += " " + DateExtensions.getFormatter(IMoxi.MoxiTimeFormat.MoxiTimeFormatTime12).format(moxi.getLastSyncDate().getTime());

                    _devicePreference.setWidgetTitle(String.format(getString(R.string.pref_sync_summary_media_player), lastSync));
                }
            }
            _devicePreference.setTitle(moxi.getName());
        }
    }

    /**
     * Builds a bitmask of the selected data: channel list 1, favorites 2, recording default 4. For
     * example, favorites plus recording default gives 2 | 4 = 6, and all three give 7.
     */
    private void handleSyncButton()
    {
        int types = 0;
        IMoxiSharedPreferences preferences = MoxiSharedPreferences.getInstance();
        if (preferences.getBoolean("sync_favorites", false))
            types |= 2;
        if (preferences.getBoolean("sync_channel_list", false))
            types |= 1;
        if (preferences.getBoolean("sync_recording_default", false))
            types |= 4;
        // With no types selected, the alert is shown and no sync is started.
        if (types == 0)
        {
            MoxiSharedPreferences.displayAlert("alert_sync_data", null, "alert_ok");
            return;
        }

        // The stored direction, default 0, is passed unchanged to synchronize. The switch only
        // picks the usage label, and a value outside 0 to 4 leaves the label null.
        int direction = preferences.getInt("sync_type", 0);
        String usageEventLabel = null;
        switch (direction)
        {
            case 0:
                usageEventLabel = "set";
                break;
            case 1:
                usageEventLabel = "get.cache";
                break;
            case 2:
                usageEventLabel = "get.merge";
                break;
            case 3:
                usageEventLabel = "get.overwrite";
                break;
            case 4:
                usageEventLabel = "get.for.set";
                break;
        }

        // The event category is the stored active_tab string, or null when none is stored.
        UsageTracker.getSharedTracker().sendEventWithCategory(MoxiSharedPreferences.getInstance().getString("active_tab", null), "sync", usageEventLabel, null);

        Log.i(TAG, "action.sync." + usageEventLabel);
        // The usage event has already been sent at this point, but a sync starts only if a device
        // is still active.
        if (Moxi.activeMoxi() != null)
            Moxi.activeMoxi().synchronize(types, direction, true);
    }

    /**
     * For the device list, stores the chosen id itself and activates the matching device from the
     * active device's account. Returning false tells the framework not to apply newValue again.
     * This assumes an active device exists and that the id is present in its account's map.
     */
    public boolean onPreferenceChange(Preference preference, Object newValue) {

        if (preference.getKey().compareTo(_devicePreference.getKey()) == 0)
        {
            String moxiId = (String) newValue;
            _devicePreference.setValue(moxiId);


            IMoxi newActiveMoxi = (IMoxi) Moxi.activeMoxi().getAccount().getMoxis().get(moxiId);
            newActiveMoxi.activate();
        }
        return false;
    }

}
