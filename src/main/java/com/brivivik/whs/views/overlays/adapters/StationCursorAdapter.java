package com.brivivik.whs.views.overlays.adapters;

import android.content.Context;
import android.database.Cursor;

import com.brivivik.whs.R;

/**
 * Schedule rows of the station overlay, one guide showing per row.
 */
public class StationCursorAdapter extends StationShowingsCursorAdapter {

    public StationCursorAdapter(Context context, Cursor cursor) {
        // Flags 0: the cursor is refreshed only when the overlay swaps it.
        super(context, cursor, 0);
    }

    @Override
    protected int getItemLayout() {
        return R.layout.series_airings_overlay_list_item;
    }
}
