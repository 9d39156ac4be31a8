package com.brivivik.whs.views.overlays;

import android.widget.AdapterView;

/**
 * An options panel shown as a dialog (tablet) or as an overlay on the back stack (phone).
 */
public interface IBaseOptionsOverlay {
    void setTitle(String title);

    void dismissOptions();

    void setOnItemClickListener(AdapterView.OnItemClickListener listener);
}
