/*
 * Lists series recordings in a drag-sortable list and shows each row's place in the order captured
 * when the adapter was built or last reset. DragSortListView calls drop to move an item. That
 * changes the adapter's own list but not _originalValues, so the priority number shown stays at
 * the captured position until setOriginalSeriesOrder is called again. getView reuses rows through
 * two tags: a ShowingItemWrapper on the default tag and a ViewHolder under R.id.view_holder.
 */
package com.brivivik.whs.views.overlays.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.brivivik.whs.R;
import com.brivivik.whs.model.dvr.recordings.IDVRRecording;
import com.brivivik.whs.model.dvr.recordings.IDVRSeriesRecording;
import com.brivivik.whs.views.utils.showings.ShowingContent;
import com.brivivik.whs.widgets.dslv.DragSortListView;

import java.util.ArrayList;
import java.util.List;

public class SeriesPrioritiesArrayAdapter extends ArrayAdapter<IDVRSeriesRecording> implements DragSortListView.DropListener {

    /**
     * Order captured at construction or at the last setOriginalSeriesOrder call. getView reads
     * priorities from it.
     */
    private List<IDVRSeriesRecording> _originalValues;
    private Context _context;

    public SeriesPrioritiesArrayAdapter(Context context, List<IDVRSeriesRecording> seriesList) {
        super(context, R.layout.series_priorities_list_item, seriesList);
        this._context = context;
        this.setOriginalSeriesOrder(seriesList);
    }

    public void setOriginalSeriesOrder(List<IDVRSeriesRecording> seriesList) {
        // Copies the list, so later drops or changes to the passed list leave the captured order
        // unchanged.
        _originalValues = new ArrayList<>(seriesList);
    }

    /**
     * Returns the stored list itself, not a copy.
     */
    public List<IDVRSeriesRecording> getOriginalSeriesOrder() {
        return _originalValues;
    }

    private class ViewHolder {
        View _priorityTv;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        IDVRRecording current = this.getItem(position);
        ShowingContent.ShowingItemWrapper viewItem = null;
        View view = convertView;
        ViewHolder holder;

        // New rows get both tags set here. Recycled rows read the holder back in the else branch
        // and the wrapper just below.
        if (view == null) {
            view = LayoutInflater.from(_context).inflate(R.layout.series_priorities_list_item, parent, false);
            viewItem = ShowingContent.getPopulatedItem(view);
            view.setTag(viewItem);

            holder = new ViewHolder();
            holder._priorityTv = view.findViewById(R.id.overlay_airings_priority_tv);
            view.setTag(R.id.view_holder, holder);
        } else {
            holder = (ViewHolder) view.getTag(R.id.view_holder);
        }

        if (viewItem == null) {
            viewItem = (ShowingContent.ShowingItemWrapper) view.getTag();
        }

        if (current != null) {
            ShowingContent.populateShowing(this.getContext(), viewItem, current);

            // The station's TMS id is passed to the logo view as a string.
            String tmsId = String.valueOf(current.getStation().getTmsid());
            viewItem.stationLogo.setStationId(tmsId);

            IDVRRecording.DVRShowingStatus displayStatus = current.getDisplayStatus();
            setRecordingStatus(null, displayStatus);

            TextView priorityTv = (TextView) holder._priorityTv;
            // Priority is the item's index in the captured order plus one. For example, an item
            // captured third shows 3 even after being dragged to the top, and an item absent from
            // the captured order gets -1 and shows 0.
            int priority = _originalValues.indexOf(current);
            priorityTv.setText(String.valueOf(priority+1));
        }

        TextView titleView = viewItem.title;
        // Applied on every bind, including when the item is null.
        titleView.setTextColor(_context.getResources().getColor(R.color.text));

        return view;
    }

    @Override
    public void drop(int from, int to) {

        // Equal indexes do nothing. Otherwise the item is removed before it is inserted, so "to"
        // counts positions in the shortened list: moving from 0 to 2 on A,B,C,D gives B,C,A,D.
        if (from != to) {
            IDVRSeriesRecording series = getItem(from);
            remove(series);
            insert(series, to);
        }
    }

    /**
     * Maps a status to a flag color: Future, InProgress, Complete and Forever each have one, and
     * any other status leaves 0. With a non-null view, the color is applied and the view shown, or
     * the view is hidden when the value is 0. A null view is left unchanged.
     */
    private static void setRecordingStatus(View view, IDVRRecording.DVRShowingStatus displayStatus) {
        int baseBkgId = 0;
        switch (displayStatus) {
            case DVRShowingStatusFuture:
                baseBkgId = R.color.recording_flag_scheduled;
                break;
            case DVRShowingStatusInProgress:
                baseBkgId = R.color.recording_flag_recording;
                break;
            case DVRShowingStatusComplete:
                baseBkgId = R.color.recording_flag_recorded;
                break;
            case DVRShowStatusForever:
                baseBkgId = R.color.recording_flag_protected;
                break;
        }

        if (view != null) {
            if (baseBkgId != 0) {
                view.setBackgroundResource(baseBkgId);
                view.setVisibility(View.VISIBLE);
            } else {
                view.setVisibility(View.INVISIBLE);
            }
        }
    }

}
