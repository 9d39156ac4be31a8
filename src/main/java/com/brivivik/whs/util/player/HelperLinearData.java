package com.brivivik.whs.util.player;

import android.util.Log;

import com.brivivik.whs.app.MoxiSharedPreferences;
import com.brivivik.whs.model.account.commands.LinearDataCommand;
import com.brivivik.whs.model.account.commands.LinearDataServiceResponseDelegate;
import com.brivivik.whs.player.IStreamingService;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Helper for handling the interface to the Linear Data Service.  This posts a message to the linear data
 * service about what a user has watched.
 *
 */
public class HelperLinearData
{
    private static final String TAG = HelperLinearData.class.getName();

    public static final String ACCOUNT_SETTING_PORTAL_LINEAR_DATA_SERVICE = "webservice_url_portal_linear_activity";

    /**
     * Static method executes the linear data service interaction
     *
     * @param startTime The start time to report
     * @param stopTime The stop time to report
     * @param channelId The channelId to report
     * @param status The status to report
     *
     * @return If the web call was initiated properly
     */
    public static synchronized boolean trackActivityForLinear(Calendar startTime, Calendar stopTime, String channelId,
                                                              IStreamingService.LinearDataResponseCode status,
                                                              String platform, String drmType,
                                                              String streamType)
    {
        Log.i(TAG, "trackActivityForLinear");

        LinearDataServiceResponseDelegate responseDelegate = new LinearDataServiceResponseDelegate();
        LinearDataCommand linearDataCommand = new LinearDataCommand(responseDelegate);

        // When the preference is not set, url is null and is passed on to sendData unchanged.
        String url = MoxiSharedPreferences.getInstance().getString(ACCOUNT_SETTING_PORTAL_LINEAR_DATA_SERVICE, null);

        String startDateTimeString = getPortalDateFormatter().format(startTime.getTime());
        String stopDateTimeString = getPortalDateFormatter().format(stopTime.getTime());

        // status and drmType must be non-null, because both are dereferenced here before the call
        // is made.
        return linearDataCommand.sendData(url, startDateTimeString, stopDateTimeString, channelId, status.getCode(), platform, drmType.toLowerCase(Locale.US), streamType);
    }

    /**
     * @return the string date formatter used to format the date to the date format for the portal
     */
    public static SimpleDateFormat getPortalDateFormatter()
    {
        // A new formatter is built per call, since SimpleDateFormat keeps mutable state. Locale.US
        // keeps ASCII digits on any device locale. With UTC, 14:30:05 in UTC+2 becomes
        // "...T12:30:05", with no zone suffix or milliseconds.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        return sdf;
    }

}
