/*
 * Handles replies to device-management requests made for one account. A reply with no error and
 * status 200 asks the account to refresh its settings. On failure it waits until the request will
 * not retry again. It then shows an alert chosen by the request-name prefix, broadcasts
 * "streaming_devices_update_error", and refreshes settings anyway so the shown state matches the
 * server.
 */
package com.brivivik.whs.model.account.commands;

import android.content.Intent;
import android.util.Log;

import com.brivivik.whs.app.BaseApplication;
import com.brivivik.whs.app.MoxiSharedPreferences;
import com.brivivik.whs.model.account.MoxiAccount;
import com.brivivik.whs.util.network.IURLRequestDelegate;
import com.brivivik.whs.util.network.IURLResponseDelegate;

public class DeviceResponseDelegate implements IURLResponseDelegate {

    private static final String TAG = DeviceResponseDelegate.class.getSimpleName();

    MoxiAccount _account;

    public DeviceResponseDelegate(MoxiAccount account) {
        _account = account;
    }

    @Override
    public void handleResponse(IURLRequestDelegate response) {
        String requestName = response.getRequest().getName();
        Integer statusCode = (Integer) response.getStatusCode();

        Log.d(TAG, "handleResponse requestName="+requestName+ " statusCode="+statusCode + " error="+ (response.getError() == null ? "null" : response.getError().getErrorString()) + " code="+ (response.getError() == null ? "null" : response.getError().getErrorCode()));

        // Both conditions are needed: a 200 that also carries an error is handled as a failure.
        if ((response.getError() == null) && (statusCode == 200)) {
            // Device request was successful
            _account.sendRefreshSettingsMessage();
        } else {

            // Failures that will be retried are ignored, so the user sees at most one alert, when
            // the last attempt fails.
            if (!response.getRequest().willRetry()) {
                // Prefixes are matched with startsWith, so any name that begins with the prefix
                // selects the alert; a name matching none shows no alert but still broadcasts and
                // refreshes.
                if (requestName.startsWith("device_set_nickname")) {
                    MoxiSharedPreferences.displayAlert("alert_settings_mobiledevice_error_nickname", null);
                } else if (requestName.startsWith("device_entitle")) {
                    String error = "alert_settings_mobiledevice_error_entitlement";
                    // Entitlement failures get a more specific message for two status codes: 493
                    // selects the max-devices text and 494 the max-operations text; any other code
                    // keeps the generic entitlement text.
                    if (statusCode == 493) {
                        error = "alert_settings_mobiledevice_error_entitlement_max_devices";
                    } else if (statusCode == 494) {
                        error = "alert_settings_mobiledevice_error_entitlement_max_operations";
                    }
                    MoxiSharedPreferences.displayAlert(error, null);
                } else if (requestName.startsWith("device_disentitle")) {
                    MoxiSharedPreferences.displayAlert("alert_settings_mobiledevice_error_disentitlement", null);
                } else if (requestName.startsWith("device_delete")) {
                    MoxiSharedPreferences.displayAlert("alert_settings_mobiledevice_error_delete", null);
                }

                // Sent for every final failure, whether or not an alert was shown.
                BaseApplication.sendNotification(new Intent("streaming_devices_update_error"));
                _account.sendRefreshSettingsMessage();
            }

        }
    }

}
