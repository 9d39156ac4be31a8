package com.brivivik.whs.views.utils;

import com.brivivik.whs.model.account.IMoxi;

/**
 * Receives the choice made in MoxiPickerDialog: a media player, or playback on this device.
 */
public interface OnMoxiSetListener
{
    void onMoxiPicked(IMoxi moxi);

    void onMoxiPickedOnDevice();
}
