/*
 * Receives broadcasts and forwards each recognised action to one handler on the overlay it was
 * built with. The actions "message_add", "message_remove", "dvr_update", "image_loaded" and
 * "parental_controls_status" each map to one handler, and for "image_loaded" the station name from
 * the intent extras is passed along. Calling destroy() drops the overlay reference, after which
 * every broadcast is ignored.
 */
package com.brivivik.whs.views.overlays;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * Common OverlayReceiver implementation.
 */
public class OverlayReceiver extends BroadcastReceiver {

    private static final String TAG = OverlayReceiver.class.getSimpleName();
    /**
     * Null after destroy(); onReceive checks it before dispatching.
     */
    private BaseOverlay _overlayFragment = null;

    public OverlayReceiver(BaseOverlay overlay) {
        _overlayFragment = overlay;
    }

    public void destroy() {
        _overlayFragment = null;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Broadcasts that arrive after destroy() are neither logged nor dispatched.
        if (_overlayFragment != null) {
            Log.i(TAG, "onReceive: " + intent.getAction());
            // Actions that match none of these names are logged and then ignored.
            if (intent.getAction().equals("message_add")) {
                _overlayFragment.heedMessageAdd();
            } else if (intent.getAction().equals("message_remove")) {
                _overlayFragment.heedMessageRemove();
            } else if (intent.getAction().equals("dvr_update")) {
                _overlayFragment.heedDVRUpdate();
            } else if (intent.getAction().equals("image_loaded")) {
                String station = intent.getExtras().getString("image_extra_station");
                _overlayFragment.heedLogosUpdate(station);
            } else if (intent.getAction().equals("parental_controls_status")) {
                _overlayFragment.heedParentalControlsStatus();
            }
        }
    }

}
