/*
 * Shows the sort and filter options for recorded TV: a two-button sort toggle (by title or by
 * time, each ascending or descending) plus a streaming-only filter. Sort settings come first from
 * the creation arguments, then from saved instance state, which wins when both are present. On a
 * phone the activity must act as both the filter listener and the sort listener; elsewhere the
 * target fragment, if one is set, becomes the filter listener and no sort listener is attached.
 * The final sort choice is handed to the sort listener when the view is destroyed, not on each
 * tap.
 */
package com.brivivik.whs.views.overlays;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.brivivik.whs.R;
import com.brivivik.whs.app.MoxiDefaults;
import com.brivivik.whs.app.MoxiSharedPreferences;
import com.brivivik.whs.util.usage.ITrackableView;

/**
 * The overlay to display recorded TV sort and filter options
 */
public class RecordedTVOptionsOverlay extends FilterOptionsOverlay implements ITrackableView {

    private static final String TAG = RecordedTVOptionsOverlay.class.getSimpleName();

    private RadioGroup _sortGroup;
    private RadioButton _timeButton;
    private RadioButton _alphaButton;

    private View.OnClickListener _sortClickListener;


    /**
     * Defaults to title ascending when neither arguments nor saved state supply a sort.
     */
    protected boolean _sortByTitle = true;
    protected boolean _sortAsc = true;

    /**
     * @param sortByTitle       boolean value indicating the sort by type,
     *                          either by title or by time
     * @param sortAsc           boolean value indicating the order of the sort
     * @param filterOnStreaming boolean value indicating whether to show streamable recordings only
     */
    public static RecordedTVOptionsOverlay newInstance(boolean sortByTitle, boolean sortAsc, boolean filterOnStreaming) {
        // Arguments are used instead of constructor parameters so the settings survive the
        // fragment being recreated by the system.
        RecordedTVOptionsOverlay frag = new RecordedTVOptionsOverlay();

        Bundle arguments = new Bundle();

        arguments.putBoolean(BUNDLE_KEY_SORT_BY_TITLE, sortByTitle);
        arguments.putBoolean(BUNDLE_KEY_SORT_ASC, sortAsc);
        arguments.putBoolean(BUNDLE_KEY_STREAMING, filterOnStreaming);

        frag.setArguments(arguments);

        return frag;
    }

    /**
     * @see android.app.Fragment#onCreate(android.os.Bundle)
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * @see android.app.Fragment#onCreateView(android.view.LayoutInflater,
     * android.view.ViewGroup, android.os.Bundle)
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i(TAG, "onCreateView");

        // Inflate the layout for this fragment
        View curView = super.onCreateView(inflater, container, savedInstanceState);

        // The filter header from the shared layout is hidden here; the check allows layouts that
        // have no header.
        final LinearLayout headerFilter = (LinearLayout) curView.findViewById(R.id.header_filter);
        if (headerFilter != null) {
            headerFilter.setVisibility(View.GONE);
        }

        final Bundle arguments = getArguments();

        if (arguments != null) {
            // At this point the radio buttons are not yet looked up, so setSortType only stores
            // the values and the buttons are drawn later by updateSortFilterButtons.
            initSortProperties(arguments);
        }

        _sortGroup = (RadioGroup) curView.findViewById(R.id.search_sort_toggleGroup);

        if (_sortGroup != null) {

            _sortClickListener = new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    final int buttonId = v.getId();

                    if (buttonId == R.id.search_sort_time_rb || buttonId == R.id.search_sort_alpha_rb) {
                        // True when the tapped button is the title button, i.e. this holds the
                        // newly chosen key.
                        boolean wasSortByTitle = (buttonId == R.id.search_sort_alpha_rb);

                        boolean sortByTitle = _sortByTitle;

                        _sortByTitle = wasSortByTitle;

                        // Direction flips only when the tapped key matches the key that was
                        // active before the tap.
                        if (_sortByTitle == sortByTitle) {
                            _sortAsc = !_sortAsc;
                        }

                        updateSortFilterButtons();
                    }
                }
            };

            _timeButton = (RadioButton) curView.findViewById(R.id.search_sort_time_rb);
            _timeButton.setOnClickListener(_sortClickListener);

            _alphaButton = (RadioButton) curView.findViewById(R.id.search_sort_alpha_rb);
            _alphaButton.setOnClickListener(_sortClickListener);

            // Saved state is applied after the arguments, so a rotation keeps the user's last
            // choice rather than the original one; both keys must be present or neither is used.
            if (savedInstanceState != null && savedInstanceState.containsKey(BUNDLE_KEY_SORT_BY_TITLE) && savedInstanceState.containsKey(BUNDLE_KEY_SORT_ASC)) {
                setSortType(
                        savedInstanceState.getBoolean(BUNDLE_KEY_SORT_BY_TITLE),
                        savedInstanceState.getBoolean(BUNDLE_KEY_SORT_ASC));
            }

            // Runs even without saved state so the button icons reflect the argument values stored
            // earlier.
            updateSortFilterButtons();
        }
        // _recordedTvOptions is a superclass view, shown only on phones.
        _recordedTvOptions.setVisibility(MoxiDefaults.defaults().isPhone() ? View.VISIBLE : View.GONE);

        // The streaming-only option appears only when both preference flags are true; a missing
        // flag counts as false.
        boolean isStreamingAllowed = MoxiSharedPreferences.getInstance().getBoolean("mobile_stream_android", false) &&
                MoxiSharedPreferences.getInstance().getBoolean("mobile_stream_dvr", false);
        View _containerStreamingOnly = curView.findViewById(R.id.streaming_only);
        if (isStreamingAllowed) {
            _containerStreamingOnly.setVisibility(View.VISIBLE);
        } else {
            _containerStreamingOnly.setVisibility(View.GONE);
            // Clearing the flag here keeps a hidden filter from still limiting the list to
            // streamable recordings.
            _isStreamingOnly = false;
        }

        curView.findViewById(R.id.favorites_only).setVisibility(View.GONE);   // not required in RecordedTV
        curView.findViewById(R.id.hd_only).setVisibility(View.GONE);          // not required in RecordedTV
        return curView;
    }

    /**
     * @see android.app.Fragment#onAttach(android.app.Activity)
     */
    @Override
    public void onAttach(Activity activity) {
        Log.i(TAG, "onAttach");
        super.onAttach(activity);
        final boolean isPhone;
        try {
            isPhone = MoxiDefaults.defaults().isPhone();
            if (isPhone) {
                // A phone activity that does not implement the listener raises ClassCastException,
                // which is rethrown with a clearer message.
                _filterOptionsListener = (FilterOptionsListener) activity;
            } else {
                final Fragment target = getTargetFragment();
                // With no target fragment the filter listener stays unset on non-phone devices.
                if (target != null) {
                    _filterOptionsListener = (FilterOptionsListener) target;
                }
            }
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement FilterOptionsListener");
        }
        // only the phone layout reports sort changes to the activity
        if (isPhone) {
            try {
                _sortOptionsListener = (SortOptionsListener) activity;
            } catch (ClassCastException e) {
                throw new ClassCastException(activity.toString() + " must implement SortOptionsListener");
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {

        super.onSaveInstanceState(outState);

        // Read back in onCreateView so the current sort survives recreation.
        outState.putBoolean(BUNDLE_KEY_SORT_BY_TITLE, _sortByTitle);
        outState.putBoolean(BUNDLE_KEY_SORT_ASC, _sortAsc);
    }

    /**
     * @see android.app.Fragment#onDestroyView()
     */
    @Override
    public void onDestroyView() {
        if (_sortOptionsListener != null) {
            // The sort is reported only here, once, with whatever key and direction were selected
            // last; nothing is reported when the listener is unset, as on non-phone devices.
            _sortOptionsListener.onSort(_sortByTitle, _sortAsc);
        }
        super.onDestroyView();
    }

    private void initSortProperties(final Bundle arguments) {
        // Both keys must be present; with only one, the field defaults stay in place.
        if (arguments.containsKey(BUNDLE_KEY_SORT_BY_TITLE) && arguments.containsKey(BUNDLE_KEY_SORT_ASC)) {
            setSortType(arguments.getBoolean(BUNDLE_KEY_SORT_BY_TITLE), arguments.getBoolean(BUNDLE_KEY_SORT_ASC));
        }
    }

    /**
     * Needs _sortGroup and both buttons to be non-null, which holds only after onCreateView has
     * looked them up.
     */
    private void updateSortFilterButtons() {
        // Only the active key's button shows a direction arrow; the inactive one shows its plain
        // icon.
        if (_sortByTitle) {
            _sortGroup.check(R.id.search_sort_alpha_rb);

            _timeButton.setButtonDrawable(R.drawable.sort_btn_time);
            _alphaButton.setButtonDrawable(_sortAsc ? R.drawable.sort_btn_a_up : R.drawable.sort_btn_a_down);
        } else {
            _sortGroup.check(R.id.search_sort_time_rb);

            _alphaButton.setButtonDrawable(R.drawable.sort_btn_a);
            _timeButton.setButtonDrawable(_sortAsc ? R.drawable.sort_btn_time_up : R.drawable.sort_btn_time_down);
        }
    }

    private void setSortType(final boolean byTitle, final boolean ascending) {
        _sortByTitle = byTitle;
        _sortAsc = ascending;
        // Before the buttons exist only the fields are updated; the redraw then happens in
        // onCreateView.
        if (_timeButton != null && _alphaButton != null) {
            updateSortFilterButtons();
        }
    }

    @Override
    public int getLayout() {
        // Reuses the shared options_filter layout; onCreateView hides the favourites, HD and
        // header parts that do not apply here.
        return R.layout.options_filter;
    }

    @Override
    public String getOverlayTitle() {
        return getString(R.string.recorded_tv_options_title);
    }

    @Override
    public String getTrackerIdentity() {
        return "recordings.header.options";
    }

    public interface ShowTypeOptionsListener {
        public void onShowTypeChanged(int showType);
    }
}
