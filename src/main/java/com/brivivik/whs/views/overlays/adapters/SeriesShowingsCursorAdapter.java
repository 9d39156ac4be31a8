/*
 * Cursor adapter for a series' airings that turns each cursor row into a DVR show recording and
 * binds it to the row view. bindView reads the showing fields, recording options and recording
 * state from the current row, then passes the built recording and the cursor to bindViewContents
 * in the parent classes.
 */
package com.brivivik.whs.views.overlays.adapters;

import android.content.Context;
import android.database.Cursor;
import android.view.View;

import com.brivivik.whs.R;
import com.brivivik.whs.model.dvr.DVRManager;
import com.brivivik.whs.model.dvr.recordings.DVRRecordingOptions;
import com.brivivik.whs.model.dvr.recordings.DVRShowRecording;
import com.brivivik.whs.model.dvr.recordings.IDVRRecording;
import com.brivivik.whs.model.dvr.recordings.IDVRRecordingOptions;
import com.brivivik.whs.model.dvr.recordings.IDVRShowRecording;
import com.brivivik.whs.model.guide.epg.model.IShowing;
import com.brivivik.whs.model.guide.epg.model.Showing;
import com.brivivik.whs.util.db.ColumnHelper;

public class SeriesShowingsCursorAdapter extends StationShowingsCursorAdapter {

    public SeriesShowingsCursorAdapter(Context context, Cursor cursor) {
        super(context, cursor, 0);
    }

    @Override
    protected int getItemLayout() {
        // Row layout used for each airing in this list.
        return R.layout.series_airings_overlay_list_item;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        // Showing fields come from the row the cursor currently points at, and a new Showing is
        // built on every bind.
        IShowing showing = new Showing();
        showing.bind(cursor);

        String id = ColumnHelper.getCursorString(cursor, "_id", null);

        // The offsets, keep choice and state each fall back to 0, as passed to ColumnHelper, and
        // each int is turned into its enum value through fromInt.
        int start = ColumnHelper.getCursorInteger(cursor, "rec_start_offset", 0);
        int stop = ColumnHelper.getCursorInteger(cursor, "rec_end_offset", 0);
        int keep = ColumnHelper.getCursorInteger(cursor, "rec_keep", 0);

        IDVRRecordingOptions recordingOptions = new DVRRecordingOptions(
               IDVRRecordingOptions.DVRRecordingStartOption.fromInt(start),
                IDVRRecordingOptions.DVRRecordingStopOption.fromInt(stop),
                IDVRRecordingOptions.DVRRecordingKeepOption.fromInt(keep));

        int status = ColumnHelper.getCursorInteger(cursor, "rec_state", 0);
        IDVRRecording.DVRShowingStatus recordingState = IDVRRecording.DVRShowingStatus.fromInt(status);

        // Built with the DVR from DVRManager and the row's _id, with null as the last argument.
        IDVRShowRecording recording = new DVRShowRecording(DVRManager.getDvr(), id, showing, recordingOptions, recordingState, null);

        bindViewContents(view, context, recording, cursor);
    }
}
