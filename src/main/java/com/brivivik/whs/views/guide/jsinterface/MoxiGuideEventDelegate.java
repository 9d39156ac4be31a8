/*
 * Handles guide events natively. A pressed showing opens a details overlay, behind a
 * parental-control PIN when the showing is locked. Every other event, including handler and
 * WebView setup, is ignored, so no JavaScript callbacks are sent from here.
 */
package com.brivivik.whs.views.guide.jsinterface;

import android.app.Activity;
import android.view.View;
import android.webkit.WebView;

import com.brivivik.whs.R;
import com.brivivik.whs.app.BaseActivity;
import com.brivivik.whs.util.parentalcontrols.ParentalControls;
import com.brivivik.whs.views.overlays.ShowingDetailsOverlay;

public class MoxiGuideEventDelegate implements IGuideEventDelegate {

    @Override
    public void epgSQLiteLoaded(String version, Exception exception) {

    }

    @Override
    public boolean showingPressed(final View showingView, final int showingId, boolean locked) {
        // For a locked showing, the details open only from the PIN listener's callback and only on
        // success; a failed entry shows nothing. Both branches return false, whereas
        // GuideEventDelegate returns true.
        if (locked) {
            ParentalControls.getInstance().suspend(new ParentalControls.PINEntryListener() {
                @Override
                public void onPINEntryResult(boolean success) {
                    if (success) {
                        showingDetails(showingView, showingId);
                    }
                }
            });
        } else {
            showingDetails(showingView, showingId);
        }

        return false;
    }

    /**
     * The view's context must be a BaseActivity or the cast throws ClassCastException. The overlay
     * is added with the four slide animators.
     */
    private void showingDetails(View showingView, int showingId) {

        ShowingDetailsOverlay showingDetailsFragment = ShowingDetailsOverlay.newShowingInstance(showingId);
        ((BaseActivity) showingView.getContext()).addOverlayFragment(showingDetailsFragment, true, false, R.animator.slide_in_right, R.animator.slide_out_left, R.animator.slide_in_left, R.animator.slide_out_right, true);
    }

    @Override
    public void guideStartDate(long date) {

    }

    @Override
    public void guideEndDate(long date) {

    }

    @Override
    public void guideCurrentDate(long date) {

    }

    @Override
    public void currentDateUpdated(long date) {

    }

    @Override
    public void favoriteChannelAdded(int channelId) {

    }

    @Override
    public void favoriteChannelRemoved(int channelId) {

    }

    @Override
    public void hiddenChannelAdded(int channelId) {

    }

    @Override
    public void hiddenChannelRemoved(int channelId) {

    }

    @Override
    public void setHandler(String handler) {

    }

    @Override
    public void setup(Activity activity, WebView webView) {

    }
}
