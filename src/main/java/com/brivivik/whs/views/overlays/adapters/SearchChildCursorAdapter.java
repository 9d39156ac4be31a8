package com.brivivik.whs.views.overlays.adapters;

import android.content.Context;
import android.database.Cursor;

import com.brivivik.whs.R;

/**
 * Rows of a search group or a series' airings: guide showings, recordings and VOD assets, all read
 * through a Showing bound to the row.
 */
public class SearchChildCursorAdapter extends StationShowingsCursorAdapter {

    public SearchChildCursorAdapter(Context context, Cursor cursor) {
        // Flags 0: the cursor is refreshed only when the caller swaps it.
        super(context, cursor, 0);
    }

    @Override
    protected int getItemLayout() {
        return R.layout.series_airings_overlay_list_item;
    }
}
