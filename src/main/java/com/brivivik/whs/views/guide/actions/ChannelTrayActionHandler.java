/*
 * Reads the "value" query parameter and moves the channel tray to position 0, 1 or 2.
 */
package com.brivivik.whs.views.guide.actions;

import android.net.Uri;
import android.util.Log;

import com.brivivik.whs.views.guide.jsinterface.IGuideControl;

public class ChannelTrayActionHandler extends IActionHandler {

    private static final String TAG = ChannelTrayActionHandler.class.getSimpleName();


    public ChannelTrayActionHandler() {
    }

    @Override
    public void handleAction(Uri actionUri, IGuideControl guideControl) throws Exception {

        Log.d(TAG, "handleAction " + actionUri.getQuery());

        // handle channeltray actions
        String trayState;

        // Only the exact strings "0", "1" and "2" act; a missing parameter or any other value such
        // as "3" or " 1" does nothing and raises nothing.
        if ((trayState = actionUri.getQueryParameter("value")) != null) {
            if (trayState.equalsIgnoreCase("0")) {
                guideControl.moveChannelTrayTo(0);
            }
            else if (trayState.equalsIgnoreCase("1")) {
                guideControl.moveChannelTrayTo(1);
            }
            else if (trayState.equalsIgnoreCase("2")) {
                guideControl.moveChannelTrayTo(2);
            }
        }

    }
}
