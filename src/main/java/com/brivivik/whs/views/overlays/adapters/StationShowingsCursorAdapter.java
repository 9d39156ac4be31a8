/*
 * Keeps the station whose logo was last clicked and lets the owner run a callback on each click,
 * which can read that station through getClickedStation.
 */
package com.brivivik.whs.views.overlays.adapters;

import android.content.Context;
import android.database.Cursor;

import com.brivivik.whs.model.guide.protocols.IStationBase;

public abstract class StationShowingsCursorAdapter extends OverlayShowingsCursorAdapter {

    private IStationBase _clickedStation;
    private Runnable _onStationLogoClickedRunnable;

    public StationShowingsCursorAdapter(Context context, Cursor c, int flags) {
        super(context, c, flags);
    }

    @Override
    public void onStationLogoClicked(IStationBase station) {
        // Stored before the callback runs so the callback sees this station. With no callback set,
        // the station is still stored.
        _clickedStation = station;

        if (_onStationLogoClickedRunnable != null)
            _onStationLogoClickedRunnable.run();
    }

    public void setOnStationLogoClickedRunnable(Runnable onStationClickedRunnable) {
        _onStationLogoClickedRunnable = onStationClickedRunnable;
    }

    public IStationBase getClickedStation() {
        return _clickedStation;
    }

}
