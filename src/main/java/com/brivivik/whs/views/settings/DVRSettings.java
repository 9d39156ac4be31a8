/*
 * Shows the pending outgoing message queue as disabled rows in the "dvr_activity_requests"
 * category. The rows are rebuilt in onCreate and on every "message_add" or "message_remove"
 * broadcast. updateActivity reuses existing rows in order, appends rows when needed, shows a
 * single "none" row when no message qualifies, and removes leftover rows. onDestroy unregisters
 * the receiver and nulls its field, which onReceive checks.
 */
package com.brivivik.whs.views.settings;

import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.util.Log;

import com.brivivik.whs.R;
import com.brivivik.whs.app.BaseApplication;
import com.brivivik.whs.app.BasePreferenceFragment;
import com.brivivik.whs.model.account.IMoxi;
import com.brivivik.whs.model.dvr.DVRManager;
import com.brivivik.whs.model.message.IMessageManager;
import com.brivivik.whs.model.message.IOutgoingMessage;
import com.brivivik.whs.model.message.IRCCOutgoingMessage;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class DVRSettings extends BasePreferenceFragment {

    private final static String TAG = DVRSettings.class.getSimpleName();

    public final static String PREF_KEY_DVR_ACTIVITY_SETTING = "dvr_activity";
    public final static String PREF_KEY_DVR_DEFAULTS_SETTING = "dvr_defaults";

    /* Data Members */
    private BroadcastReceiver _messageQueueReceiver;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        addPreferencesFromResource(R.xml.preferences_dvr);

        IntentFilter filters = new IntentFilter("message_add");
        filters.addAction("message_remove");

        _messageQueueReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(final Context context, final Intent intent) {
                // The field is null after onDestroy, so a delivery that arrives late does nothing.
                if (_messageQueueReceiver != null) {
                    final String action = intent.getAction();
                    if (action.equals("message_add")
                            || action.equals("message_remove")) {
                        Log.i(TAG, "onReceive: " + intent.getAction());                

                        updateActivity();
                    }
                }
            }
        };

        BaseApplication.registerNotificationReceiver(_messageQueueReceiver, filters);

        // Fills the rows once on creation, before any broadcast arrives.
        updateActivity();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (_messageQueueReceiver != null) {
            BaseApplication.unregisterNotificationReceiver(_messageQueueReceiver);
            _messageQueueReceiver = null;
        }
    }

    private void updateActivity() {
        // prefCount is read before any row is added, so rows appended below do not change the
        // cleanup range.
        final PreferenceCategory activityPreference = (PreferenceCategory) findPreference("dvr_activity_requests"); 
        final int prefCount = activityPreference.getPreferenceCount();

        final IMessageManager messageManager;
        // With no account object or no message manager, the queue is empty and only the "none" row
        // is shown.
        final IMoxi moxi = DVRManager.getInstance().getMoxi();
        if (moxi != null) {
            messageManager = moxi.getMessageQueue();
        }
        else {
            messageManager = null;
        }

        final IOutgoingMessage[] queue;
        if (messageManager != null) {
            // Copies the queue into a new array, so this loop works on a snapshot.
            queue = messageManager.getQueue().toArray(new IOutgoingMessage[0]);
        }
        else {
            queue = new IOutgoingMessage[0];
        }

        int i = 0;
        if (queue.length > 0) {
            // Add the new preferences, update old ones when possible
            for (final IOutgoingMessage message : queue) {
                // Only RCC messages with an action set the title of row i. Row i counts the rows
                // written so far, not the queue index.
                if (message instanceof IRCCOutgoingMessage) {
                    final IRCCOutgoingMessage outgoingMessage = (IRCCOutgoingMessage) message;

                    if (outgoingMessage.getAction() != null) {
                        final Preference preference;
                        // Rows that already exist are reused in order; past the old count, new
                        // rows are appended.
                        if (i < prefCount) {
                            preference = activityPreference.getPreference(i);
                        }
                        else {
                            preference = new Preference(getActivity());
                            activityPreference.addPreference(preference);
                        }

                        // Rows are disabled and not persistent, so they only display the action's
                        // description and store nothing.
                        preference.setTitle(outgoingMessage.getAction().getDescription());
                        preference.setPersistent(false);
                        preference.setEnabled(false);
                        ++i;
                    }
                }
            }
        }
        // Example: the queue has three messages, but none is an RCC message with an action, so i
        // stays 0. Row 0 then becomes the single "none" row, and i becomes 1.
        if (i == 0) {
            // Just have ONE preference and make it disabled
            final Preference preference;             
            if (prefCount > 0) {
                preference = activityPreference.getPreference(0);
            }
            else {
                preference = new Preference(getActivity());
                activityPreference.addPreference(preference);
            }

            preference.setTitle(getString(R.string.message_none));
            preference.setPersistent(false);
            preference.setEnabled(false);

            ++i;
        }

        // Remove any extra preferences that haven't been updated; each removal shifts the rest down
        final int cleanUpStart = i;
        // Removes the same index each time because removal shifts later rows down. Example:
        // prefCount 5 and i 2 means three removals at index 2, leaving rows 0 and 1.
        for (; i < prefCount; ++i) {
            final Preference preference = activityPreference.getPreference(cleanUpStart);
            activityPreference.removePreference(preference);
        }

        // Runs after every update, including each broadcast-triggered one.
        addUpButtonSubPreferenceScreen(PREF_KEY_DVR_ACTIVITY_SETTING);
        addUpButtonSubPreferenceScreen(PREF_KEY_DVR_DEFAULTS_SETTING);
    }

}
