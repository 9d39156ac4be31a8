/*
 * Handles one parental-control command per URL, testing parameters in a fixed order and returning
 * after the first one present. Locked channels arrive as a JSON array of station objects for a
 * full replacement, or as one station object to add or remove. The rating locks take integers, and
 * the enabled flag, checked last, switches parental control on "1" and off "0".
 */
package com.brivivik.whs.views.guide.actions;

import android.net.Uri;
import android.util.Log;

import com.brivivik.whs.views.guide.jsinterface.IGuideControl;

public class ParentalControlActionHandler  extends IActionHandler {

    private static final String TAG = ParentalControlActionHandler.class.getSimpleName();

    public ParentalControlActionHandler() {
    }


    @Override
    public void handleAction(Uri actionUri, IGuideControl guideControl) throws Exception {

        Log.d(TAG, "handleAction " + actionUri.getQuery());
        String lockedChannels;

        if ((lockedChannels = actionUri.getQueryParameter("lockedChannels")) != null) {
            // Invalid station JSON yields null, which is passed on unchanged.
            guideControl.setLockedChannels(getStationDataArrayFromString(lockedChannels));

            return;
        }

        // handle addLockedChannel
        String addLockedChannel;
        if ((addLockedChannel = actionUri.getQueryParameter("addLockedChannel")) != null) {

            // addLockedChannel and removeLockedChannel each expect a single JSON object with
            // tmsidKey, majorChannellKey and minorChannelKey; anything else passes null.
            guideControl.addLockedChannel(getStationDataFromString(addLockedChannel));
            return;
        }

        // handle removeLockedChannel
        String removeLockedChannel;
        if ((removeLockedChannel = actionUri.getQueryParameter("removeLockedChannel")) != null) {

            guideControl.removeLockedChannel(getStationDataFromString(removeLockedChannel));
            return;
        }

        //handleTvRatingLock
        String tvRatingLock;
        if ((tvRatingLock = actionUri.getQueryParameter("tvRatingLock")) != null) {

            // A missing-number value such as "tvRatingLock=" becomes -1 through getIntValue.
            guideControl.setLockTvRating(getIntValue(tvRatingLock));
            return;
        }

        //handleMovieRatingLock
        String movieRatingLock;
        if ((movieRatingLock = actionUri.getQueryParameter("movieRatingLock")) != null) {

            guideControl.setLockMovieRating(getIntValue(movieRatingLock));
            return;
        }

        String enabledString;
        // Only "0" or "1" change the state; other values leave it untouched.
        if ((enabledString = actionUri.getQueryParameter("enabled")) != null) {
            if (enabledString.equalsIgnoreCase("0")) {
                guideControl.setParentalControlState(false);
            } else if (enabledString.equalsIgnoreCase("1")) {
                guideControl.setParentalControlState(true);
            }
        }
    }
}
