/*
 * Shows DVR recordings in a list and narrows them to recorded or scheduled items through a filter.
 * The constructor keeps a private copy of the starting list in _values, and the filter builds its
 * result from that copy, so items dropped by one filter come back when another is applied.
 * RecordingsStateFilter builds the result off the main thread, and publishResults then replaces
 * the adapter's displayed items with it. The sort methods reorder the copy, so the rows show the
 * new order when a filter next publishes.
 */
package com.brivivik.whs.views.overlays.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;

import com.brivivik.whs.R;
import com.brivivik.whs.model.dvr.recordings.IDVRShowRecording;
import com.brivivik.whs.util.parentalcontrols.ParentalControls;
import com.brivivik.whs.views.utils.showings.ShowingContent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class RecordingArrayAdapter extends ArrayAdapter<IDVRShowRecording> {

    /**
     * The filter compares constraint strings to these by exact content. Any other non-empty
     * constraint gives an empty list.
     */
    public static final String FILTER_RECORDED = "recorded";
    public static final String FILTER_SCHEDULED = "scheduled";
    /**
     * Guards _values between the sort methods and the filter's background copy step.
     */
    private final Object _lock = new Object();
    /**
     * This is the unfiltered set taken at construction. The displayed items are a separate list
     * that publishResults rewrites.
     */
    private final List<IDVRShowRecording> _values;
    private LayoutInflater _inflater;
    private Filter _filter;

    public RecordingArrayAdapter(Context context, List<IDVRShowRecording> showings) {
        super(context, R.layout.series_episode_list_item, showings);
        // Copied so that clearing and refilling the displayed items during filtering never loses
        // the full set.
        this._values = new ArrayList<>(showings);
        this._inflater = LayoutInflater.from(context);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        IDVRShowRecording current = this.getItem(position);
        ShowingContent.ShowingItemWrapper viewItem = null;
        View view = convertView;

        // A new row is inflated only when there is no recycled view. Its ShowingItemWrapper is
        // stored as the tag so later binds skip the lookups.
        if (view == null) {
            view = _inflater.inflate(R.layout.series_episode_list_item, parent, false);
            viewItem = ShowingContent.getPopulatedItem(view);
            view.setTag(viewItem);
        }
        // Recycled views reach here with viewItem still null and take the wrapper cached in their
        // tag.
        if (viewItem == null) {
            viewItem = (ShowingContent.ShowingItemWrapper) view.getTag();
        }

        if (current != null) {
            ShowingContent.populateShowing(this.getContext(), viewItem, current, true);

            ParentalControls.EPCLockType lockType = current.getLockType();
            ShowingContent.setParentalLockStatus(view, viewItem, lockType);
        }

        return view;
    }

    @Override
    public Filter getFilter() {
        // Created on first request and then reused, so repeated calls return the same filter
        // instance.
        if (_filter == null) {
            _filter = new RecordingsStateFilter();
        }
        return _filter;
    }

    @Override
    public void sort(Comparator<? super IDVRShowRecording> comparator) {
        synchronized (_lock) {
            Collections.sort(_values, comparator);

            notifyDataSetChanged();
        }
    }

    /**
     * Sorts ascending by the comparator and then reverses, which gives descending order. As with
     * sort, the rows show the new order once the filter republishes.
     */
    public void sortReversed(Comparator<? super IDVRShowRecording> comparator) {
        synchronized (_lock) {
            Collections.sort(_values, comparator);
            Collections.reverse(_values);

            notifyDataSetChanged();
        }
    }

    private class RecordingsStateFilter extends Filter {

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            FilterResults results = new FilterResults();
            List<IDVRShowRecording> filterList = new ArrayList<IDVRShowRecording>();

            if (constraint != null && constraint.length() != 0) {
                // For "recorded", items in Forever, Complete or InProgress status pass. For
                // example, statuses Complete, Future, Forever give a two-item result.
                if (constraint.toString().contentEquals(FILTER_RECORDED)) {
                    ArrayList<IDVRShowRecording> items;
                    // The copy is taken under the lock so that a sort on another thread cannot
                    // change _values while it is being iterated.
                    synchronized (_lock) {
                        items = new ArrayList<IDVRShowRecording>(_values);
                    }

                    filterList.clear();
                    for (IDVRShowRecording item : items) {
                        switch (item.getShowingStatus()) {
                            case DVRShowStatusForever:
                            case DVRShowingStatusComplete:
                            case DVRShowingStatusInProgress:
                                filterList.add(item);
                                break;
                        }
                    }

                    results.values = filterList;
                    results.count = filterList.size();

                } else if (constraint.toString().contentEquals(FILTER_SCHEDULED)) {
                    ArrayList<IDVRShowRecording> items;

                    synchronized (_lock) {
                        items = new ArrayList<IDVRShowRecording>(_values);
                    }

                    filterList.clear();
                    for (IDVRShowRecording item : items) {
                        // For "scheduled", only Future and Scheduling items pass. Every status
                        // that "recorded" keeps is dropped here.
                        switch (item.getShowingStatus()) {
                            case DVRShowingStatusFuture:
                            case DVRShowingStatusScheduling:
                                filterList.add(item);
                                break;
                        }
                    }

                    results.values = filterList;
                    results.count = filterList.size();
                }

            } else {

                // A null or empty constraint returns a copy of every item, which undoes any
                // earlier filter.
                ArrayList<IDVRShowRecording> list;
                synchronized (_lock) {
                    list = new ArrayList<IDVRShowRecording>(_values);
                }

                results.values = list;
                results.count = list.size();
            }
            return results;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // The list is cleared first, so a constraint that matches neither string leaves values
            // null and the list empty.
            clear();
            if (results.values != null) {
                addAll((ArrayList<IDVRShowRecording>) results.values);
            }
        }

    }

}
