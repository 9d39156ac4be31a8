/*
 * Shows alert dialogs in response to app-wide notifications, with each alert's text looked up in
 * shared preferences by an alert key. enableAlerts registers a receiver for
 * "notification_alert_show". While enabled, each such broadcast's extras go to displayAlert, which
 * resolves the message, button labels and help URL, shows a non-cancelable dialog and keeps it in
 * _alerts until it is dismissed. Button presses are sent back as
 * "notification_alert_button_pressed" broadcasts carrying the alert id and the pressed button.
 * disableAlerts unregisters the receiver and dismisses the tracked dialogs. The static helpers
 * resolve the general help URL, trying the active account's setting before preferences.
 */
package com.brivivik.whs.app;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.brivivik.whs.R;
import com.brivivik.whs.model.account.IMoxiAccount;
import com.brivivik.whs.model.account.MoxiAccount;
import com.brivivik.whs.util.logging.LogManager;

import java.util.ArrayList;
import java.util.List;

public class AlertHandler implements IAlertHandler {

    private static final String TAG = AlertHandler.class.getSimpleName();

    /**
     * Suffixes appended to an alert key to form preference keys; for key "login" the message is
     * also looked up under "login_alert_message" and the help URL under "login_help".
     */
    private static final String ALERT_DEFAULT_BUTTON_POSFIX = "_alert_default_button";
    private static final String ALERT_OTHER_BUTTON_POSFIX   = "_alert_other_button";
    private static final String ALERT_MESSAGE_POSFIX        = "_alert_message";
    private static final String ALERT_ERROR_POSFIX          = "_error";
    private static final String ALERT_HELP_POSFIX           = "_help";

    /**
     * Read first as a setting of the active account, then as a preference; see getHelpUrl.
     */
    public static final String ALERT_HELP_KEY = "mobile_help_url";     // External access to help key

    private Context                  _context;
    private boolean                  _enabled;
    /**
     * Dialogs currently on screen: added right after show and removed by their dismiss listener,
     * always under this handler's lock.
     */
    private List<AlertDialog>        _alerts                = new ArrayList<AlertDialog>();
    /**
     * Broadcasts that arrive while _enabled is false are dropped rather than shown.
     */
    private BroadcastReceiver        _alertReceiver         = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (_enabled) {
                displayAlert(intent.getExtras());
            }
        }
    };

    /**
     * The context builds every dialog and starts the help viewer; BaseActivity passes itself.
     */
    public AlertHandler(final Context context) {
        _context = context;
    }

    @Override
    public synchronized void enableAlerts() {
        // Registers for show requests, then broadcasts "notification_alert_registered" to announce
        // that a handler is listening.
        BaseApplication.registerNotificationReceiver(_alertReceiver, new IntentFilter("notification_alert_show"));
        BaseApplication.sendNotification(new Intent("notification_alert_registered"));
        _enabled = true;
    }

    @Override
    public synchronized void disableAlerts() {
        // Unregistering stops new alerts; dialogs already shown are dismissed as well.
        BaseApplication.unregisterNotificationReceiver(_alertReceiver);
        for (AlertDialog dialog : _alerts) {
            dialog.dismiss();
        }
        _enabled = false;
    }

    @Override
    public boolean isEnabled() {
        return _enabled;
    }

    /**
     * True only when a label for a second button is stored; for key "k" this checks the preference
     * "k_alert_other_button".
     */
    public static synchronized Boolean hasMoreThanOneButton(final String alertKey) {
        IMoxiSharedPreferences prefs = MoxiSharedPreferences.getInstance();
        String otherButton = prefs.getString(alertKey + ALERT_OTHER_BUTTON_POSFIX, null);
        return otherButton != null;
    }

    private synchronized void displayAlert(final Bundle bundle) {
        IMoxiSharedPreferences prefs = MoxiSharedPreferences.getInstance();

        final int alertId = bundle.getInt("bundle_alert_id");
        final String alertKey = bundle.getString("bundle_alert_key");
        final String[] values = bundle.getStringArray("bundle_alert_strings");
        final boolean dismissPrevious = bundle.getBoolean("bundle_alert_dismiss_prevoius", false);

        if (LogManager.isDebug()) Log.d(TAG, "Displaying alert: " + alertKey);

        // The message is taken from the bare key, then key plus "_alert_message", then key plus
        // "_error", and falls back to "Unknown".
        String message = prefs.getString(alertKey, null);
        if (message == null) {
            message = prefs.getString(alertKey + ALERT_MESSAGE_POSFIX, null);
        }
        if (message == null) {
            message = prefs.getString(alertKey + ALERT_ERROR_POSFIX, "Unknown");
        }

        // The strings fill the message's format specifiers; "Channel %s is busy" with values {"7"}
        // becomes "Channel 7 is busy".
        if (values != null) {
            message = String.format(message, (Object[]) values);
        }

        // Label order: the per-alert preference, then the global "alert_default_button"
        // preference, then "OK".
        String defaultButtonDefault = prefs.getString("alert_default_button", "OK");
        String defaultButton = prefs.getString(alertKey + ALERT_DEFAULT_BUTTON_POSFIX, defaultButtonDefault);
        String otherButton = prefs.getString(alertKey + ALERT_OTHER_BUTTON_POSFIX, null);

        // The help URL prefers the account setting over the preference; an empty string gets no
        // help button (see the length check below).
        String help = null;
        final IMoxiAccount account = MoxiAccount.activeAccount();
        if(account != null) {
            help = account.getSettingValue(alertKey+ALERT_HELP_POSFIX);
        }
        if (help == null) {
            help = prefs.getString(alertKey + ALERT_HELP_POSFIX, null);
        }
        if (LogManager.isDebug()) Log.d(TAG, "displayAlert help=" + help);

        // Shared by the positive and negative buttons; the which value tells the receiver of the
        // broadcast which one was pressed.
        DialogInterface.OnClickListener defaultListener = new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent("notification_alert_button_pressed");
                intent.putExtra("bundle_alert_id", alertId);
                intent.putExtra("bundle_alert_button_id", which);
                BaseApplication.sendNotification(intent);
            }
        };

        // Not cancelable, so the dialog closes only through one of its buttons.
        AlertDialog.Builder alert = new AlertDialog.Builder(_context)
        .setMessage(message)
        .setCancelable(false)
        .setPositiveButton(defaultButton, defaultListener);

        if (otherButton != null) {
            alert.setNegativeButton(otherButton, defaultListener);
        }

        if (help != null && help.length() > 0) {
            final String finalHelp = help;
            DialogInterface.OnClickListener helpListener = new DialogInterface.OnClickListener() {

                // Opens the help URL, reports the press like the other buttons, then dismisses the
                // dialog.
                public void onClick(DialogInterface dialog, int which) {
                    _context.startActivity(new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(finalHelp)));

                    Intent intent = new Intent("notification_alert_button_pressed");
                    intent.putExtra("bundle_alert_id", alertId);
                    intent.putExtra("bundle_alert_button_id", which);
                    BaseApplication.sendNotification(intent);
                    dialog.dismiss();
                }
            };
            alert.setNeutralButton(R.string.alert_help_button, helpListener);
        }

        // With the dismiss-previous flag, older dialogs are closed before the new one appears.
        if (dismissPrevious) {
            for (AlertDialog dialog : _alerts) {
                dialog.dismiss();
            }
        }

        AlertDialog shown = alert.show();
        // The dismiss listener takes the handler's lock because it touches _alerts, which
        // displayAlert and disableAlerts change while holding the same lock.
        shown.setOnDismissListener(new DialogInterface.OnDismissListener() {

            public void onDismiss(DialogInterface dialog) {
                synchronized (AlertHandler.this) {
                    _alerts.remove(dialog);
                }
            }
        });
        _alerts.add(shown);
    }

    /**
     * Opens the general help page; when no URL is configured it only logs a warning.
     */
    public static void handleHelp(final Context context) {
        String url = getHelpUrl();
        if (url != null) {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } else {
            Log.w(TAG, "No help URL");
        }
    }

    /**
     * Returns the account setting under ALERT_HELP_KEY, else the preference of the same name, else
     * null.
     */
    public static String getHelpUrl() {
        String url = null;
        IMoxiAccount account = MoxiAccount.activeAccount();
        if(account != null) {
            url = account.getSettingValue(ALERT_HELP_KEY);
        }
        if(url == null) {
            url = MoxiSharedPreferences.getInstance().getString(ALERT_HELP_KEY, null);
        }
        return url;
    }
}
