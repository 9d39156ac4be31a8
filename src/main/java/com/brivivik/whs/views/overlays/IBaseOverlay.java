package com.brivivik.whs.views.overlays;

import android.view.View;

/**
 * A full-screen overlay. The heed methods are called on the app notifications the overlay
 * listens to.
 */
public interface IBaseOverlay {
    int getLayout();
    String getTitle();
    View getOverlayLayout();

    void removeAllOverlays();
    void removeOverlay(boolean immediate);

    void heedMessageAdd();
    void heedMessageRemove();
    void heedDVRUpdate();
    void heedLogosUpdate(String station);
    void heedParentalControlsStatus();
}
