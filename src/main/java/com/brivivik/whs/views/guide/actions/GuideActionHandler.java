/*
 * Handles one guide command per URL. The query parameters are tested in a fixed order and the
 * method returns after the first one present, so a URL carrying both reloadEPG and startDate only
 * reloads. Values are converted with the helpers inherited from IActionHandler before being passed
 * to the guide control, and a URL with none of the known parameters is ignored.
 */
package com.brivivik.whs.views.guide.actions;

import android.net.Uri;
import android.util.Log;

import com.brivivik.whs.views.guide.jsinterface.IGuideControl;

import java.util.Calendar;
import java.util.TimeZone;

public class GuideActionHandler extends IActionHandler {

    private static final String TAG = GuideActionHandler.class.getSimpleName();


    public GuideActionHandler() {
    }

    @Override
    public void handleAction(Uri actionUri,  IGuideControl guideControl) throws Exception {

        Log.d(TAG, "handleAction " + actionUri.getQuery());

        // handle position events
        String positionEvent = null;

        // "0" and "-1" select modes 0 and -1 with no heights; any other value selects mode 1 with
        // heights read from headerHeight and footerHeight, each -1 if missing or non-numeric.
        if ((positionEvent = actionUri.getQueryParameter("positionTo")) != null)  {
            if (positionEvent.equalsIgnoreCase("0")) {
                guideControl.positionTo(0, -1, -1);
            }
            else if (positionEvent.equalsIgnoreCase("-1")) {
                guideControl.positionTo(-1, -1, -1);
            }
            else {
                int eventHeaderHeight = getIntValue(actionUri.getQueryParameter("headerHeight"));
                int eventFooterHeight = getIntValue(actionUri.getQueryParameter("footerHeight"));
                guideControl.positionTo(1, eventHeaderHeight, eventFooterHeight);
            }
            return;
        }

        // handle scrollTo actions
        String scrollToDateValue = null;
        long scrollToDate = -1;
        // The value is milliseconds since the epoch and may be written as a decimal, e.g. "1.5E12"
        // becomes 1500000000000. Negative or unparsable values skip the scroll, but the method
        // still returns, so later parameters are not examined.
        if ((scrollToDateValue = actionUri.getQueryParameter("scrollTo")) != null) {
            if ((scrollToDate = getLongValue(scrollToDateValue)) >= 0) {

                // update the guide
                Calendar date = Calendar.getInstance();
                date.setTimeInMillis(scrollToDate);
                guideControl.scrollToDate(date);
            }

            return;
        }

        // handle load epg from sqllite
        String sqllitedbname;
        if ((sqllitedbname = actionUri.getQueryParameter("loadEPGSQLiteName")) != null) {

            guideControl.loadEPGSQLite(sqllitedbname);
            return;
        }

        // handle reload epg
        if (actionUri.getQueryParameter("reloadEPG") != null) {
            guideControl.reloadEPG();
            return;
        }


        // handle iconProviderUrl
        String iconProviderUrl;
        if ((iconProviderUrl = actionUri.getQueryParameter("iconProviderUrl")) != null) {

            guideControl.setIconProviderUrl(iconProviderUrl);
            return;
        }

        // handle favoriteChannels
        String favoriteChannels;

        if ((favoriteChannels = actionUri.getQueryParameter("favoriteChannels")) != null) {
            // A value that is not a JSON array of objects with all three station keys makes the
            // helper return null, and that null is passed on.
            guideControl.setFavoriteChannels(getStationDataArrayFromString(favoriteChannels));
            return;
        }

        // handle tunableChannels
        String tunableChannels;

        // The key checked is "tunnableChannels"; senders must use exactly that spelling.
        if ((tunableChannels = actionUri.getQueryParameter("tunnableChannels")) != null) {

            guideControl.setTunableChannels(getStationDataArrayFromString(tunableChannels));
            return;
        }

        // handle rootCategories
        String rootCategories;

        if ((rootCategories = actionUri.getQueryParameter("rootCategories")) != null) {

            // Expects a JSON array; invalid JSON yields null.
            guideControl.setRootCategories(getStringArrayFromString(rootCategories));
            return;
        }


        // handle skipToStartDate actions
        if (actionUri.getQueryParameter("startDate") != null) {
            guideControl.startDate();
            return;
        }

        // handle skipToEndDate actions
        if (actionUri.getQueryParameter("endDate") != null) {
            guideControl.endDate();
            return;
        }

        // handle skipToCurrentDate actions
        if (actionUri.getQueryParameter("currentDate") != null) {
            guideControl.currentDate();
            return;
        }

        // handler for jsinterface
        String handler;

        if ((handler = actionUri.getQueryParameter("handler")) != null) {
            guideControl.getEventDelegate().setHandler(handler);
            return;
        }

        // handle timezone changes
        String timeZone;
        if ((timeZone = actionUri.getQueryParameter("timezoneOffset")) != null) {
            // TimeZone.getTimeZone accepts IDs such as "GMT-05:00" and falls back to GMT for an
            // unrecognised ID instead of failing.
            guideControl.setTimezone(TimeZone.getTimeZone(timeZone));
            return;
        }

        // Shows the date picker control
        boolean showDatePicker = false;
        if ((showDatePicker = (actionUri.getQueryParameter("showDatePicker") != null))) {
            guideControl.showDatePicker();
            return;
        }

    }
}
