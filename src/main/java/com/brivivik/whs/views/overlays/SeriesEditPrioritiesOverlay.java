/*
 * Shows the DVR series recordings in a drag-sortable list so the user can reorder their
 * priorities, and hands the new order to the DVR manager when Save is pressed. A background task
 * started from onActivityCreated builds _series, the working order that the adapter displays and
 * drags rearrange, while the adapter also keeps the original order. Comparing the two decides
 * whether Save is enabled, together with whether a priority action is waiting in the message
 * queue. Across recreation, onSaveInstanceState stores each current item's index in the original
 * list, and the next load rebuilds the working order from those indices if they still form a valid
 * permutation. A pending scheduling request disables dragging.
 */
package com.brivivik.whs.views.overlays;

import android.app.ActionBar;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.brivivik.whs.R;
import com.brivivik.whs.app.BaseApplication;
import com.brivivik.whs.app.MoxiSharedPreferences;
import com.brivivik.whs.model.account.IMoxi;
import com.brivivik.whs.model.dvr.DVRManager;
import com.brivivik.whs.model.dvr.IDVRManager;
import com.brivivik.whs.model.dvr.recordings.IDVRRecording;
import com.brivivik.whs.model.dvr.recordings.IDVRSeriesRecording;
import com.brivivik.whs.model.dvr.remote.DVRPriorityAction;
import com.brivivik.whs.model.guide.protocols.IShowingBase;
import com.brivivik.whs.model.message.IOutgoingMessage;
import com.brivivik.whs.model.message.IRCCOutgoingMessage;
import com.brivivik.whs.util.usage.ITrackableView;
import com.brivivik.whs.util.usage.UsageTracker;
import com.brivivik.whs.views.overlays.adapters.SeriesPrioritiesArrayAdapter;
import com.brivivik.whs.views.utils.showings.ShowingContent;
import com.brivivik.whs.widgets.dslv.DragSortListView;
import com.brivivik.whs.widgets.dslv.SimpleFloatViewManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Displays the DVR Series Rules priorities
 */
public class SeriesEditPrioritiesOverlay extends DetailsOverlay implements ITrackableView {
    private static final String TAG = SeriesEditPrioritiesOverlay.class.getSimpleName();

    private TextView _countText;
    private LinearLayout _loadingProgressBar;
    private TextView _noMatchesTextView;
    private View _searchResultsHeader;

    private DragSortListView _seriesList;
    private SeriesPrioritiesArrayAdapter _adapter;

    private Button _saveButton;

    private TextView _txtViewCenteredTitle;
    private View _customNav;

    private IDVRManager _dvr;

    /**
     * Working order shown by the list. The adapter is built over this same list, and
     * isPriorityChanged compares it against the adapter's original order.
     */
    private List<IDVRSeriesRecording> _series;

    /**
     * Non-null while a save is running, so repeated Save presses start no second task until
     * onPostExecute clears it.
     */
    private SaveSeriesPrioritiesAsyncTask _saveSeriesPriorityTask;
    /**
     * Set when a load starts and cleared only in onDestroy, so loadData also uses it to tell that
     * data has already been loaded into this retained instance.
     */
    private LoadSeriesPriorityAsync _loadingSeriesPriorityTask;
    /**
     * Per position, the index into the freshly loaded list, read from saved state. It is cleared
     * once the load applies or rejects it, and also on any DVR update.
     */
    private int[] _originalSavedOrder = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        _dvr = DVRManager.getInstance();
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i(TAG, "onCreateView");
        View view = super.onCreateView(inflater, container, savedInstanceState);
        // Because the instance is retained, fields such as _series, _adapter and the tasks survive
        // a configuration change and only the views are rebuilt, which lets loadData reattach the
        // existing adapter.
        setRetainInstance(true);

        _activityView = view.findViewById(R.id.series_priorities_activity_layout);
        _activityLabel = ((TextView) _activityView.findViewById(R.id.showing_activity_label_tv));
        _saveButton = (Button) view.findViewById(R.id.btn_series_priorities_save);
        _saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (_saveSeriesPriorityTask == null) {
                    _saveSeriesPriorityTask = new SaveSeriesPrioritiesAsyncTask();
                    _saveSeriesPriorityTask.execute();
                }
                //report usage
                UsageTracker.getSharedTracker().sendEventWithCategory(MoxiSharedPreferences.getInstance().getString("active_tab", null), "series.edit.priorities.overlay.save", null, null);
            }
        });
        // Save stays disabled until loaded data shows an order different from the original.
        setSaveButtonEnabled(false);

        _seriesList = (DragSortListView) view.findViewById(R.id.fragment_series_priorities_lv);
        _noMatchesTextView = (TextView) view.findViewById(R.id.fragment_series_priorities_no_result);
        _loadingProgressBar = (LinearLayout) view.findViewById(R.id.progress);
        setUpCustomViewActionBar(view);
        _countText = (TextView) view.findViewById(R.id.search_size_count);
        // On a retained instance _series already exists, so the count is shown before any load
        // finishes.
        if (_series != null) {
            _countText.setText(String.format(getResources().getString(R.string.search_result_count), _series.size()));
        }
        _searchResultsHeader = view.findViewById(R.id.search_results_header);
        _noMatchesTextView.setVisibility(View.GONE);
        if (savedInstanceState != null) {
            // Only stored here; LoadSeriesPriorityAsync.onPostExecute applies it once the series
            // list is available.
            _originalSavedOrder = savedInstanceState.getIntArray("PriorityOrder");
        }
        // Shows the description of any priority action already queued, which also sets the Save
        // button state.
        configureActivity(true);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Runs after the activity exists, once the views from onCreateView are in place.
        loadData();
    }

    @Override
    public void onDestroy() {
        if (_loadingSeriesPriorityTask != null) {
            _loadingSeriesPriorityTask.cancel(true);
            _loadingSeriesPriorityTask = null;
        }
        if (_saveSeriesPriorityTask != null) {
            _saveSeriesPriorityTask.cancel(true);
            _saveSeriesPriorityTask = null;
        }
        super.onDestroy();
    }

    /**
     * Initialize the list view for priority management
     */
    private void initSeriesList() {
        // The adapter may be one kept from before the views were recreated, so it is attached to
        // each new list view.
        _seriesList.setAdapter(_adapter);
        //Configure the series list for rearrangement
        _seriesList.setFloatViewManager(new SeriesFloatViewManager(_seriesList));
    }

    /**
     * Load data into ListView asynchronously
     */
    private void loadData() {
        // First call on this instance: hide the list, show progress and start loading.
        if (_loadingSeriesPriorityTask == null) {
            _loadingProgressBar.setVisibility(View.VISIBLE);
            _seriesList.setVisibility(View.GONE);
            _loadingSeriesPriorityTask = new LoadSeriesPriorityAsync();
            _loadingSeriesPriorityTask.execute();
        } else {//already loaded, just reattach the adapter.
            _loadingProgressBar.setVisibility(View.GONE);
            initSeriesList();
            // Restores the Save state for the reattached adapter from the current and original
            // orders.
            setSaveButtonEnabled(isPriorityChanged());
        }
    }

    @Override
    public String activityTextForRecording(IDVRRecording recording) {
        return null;
    }

    @Override
    public IShowingBase getShowing() {
        return null;
    }

    @Override
    public IDVRRecording getRecording() {
        return null;
    }

    @Override
    public void setRecording(IDVRRecording recording) {

    }

    @Override
    public int getLayout() {
        return R.layout.fragment_series_edit_priorities;
    }


    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Nothing is saved before loading has created the adapter.
        if (_adapter != null) {
            List<IDVRSeriesRecording> original = _adapter.getOriginalSeriesOrder();
            int[] newPositions = new int[original.size()];
            // Maps each current item to its index in the original order; for example original [A,
            // B, C] with current [C, A, B] gives [2, 0, 1]. indexOf matches by equals, so
            // duplicates map to their first index and the result is later rejected by
            // isSavedOrderValid.
            for (int i = 0; i < _series.size(); i++) {
                newPositions[i] = original.indexOf(_series.get(i));
            }
            outState.putIntArray("PriorityOrder", newPositions);
        }
    }

    @Override
    public void heedDVRUpdate() {
        // A DVR update makes any stored order stale; when visible, the current order becomes the
        // adapter's original order and the activity and Save state are recomputed.
        _originalSavedOrder = null;
        if (isVisible()) {
            if (_adapter != null) {
                _adapter.setOriginalSeriesOrder(_series);
                _adapter.notifyDataSetChanged();
            }
            configureActivity(true);
        }
    }

    @Override
    public void heedMessageAdd() {
        if (isVisible()) {
            configureActivity(true);
        }
        // Dragging is turned off while the DVR reports a scheduling request and turned back on
        // when a queue change finds none.
        boolean hasRequest = _dvr.hasSchedulingRequest();
        _seriesList.setDragEnabled(!hasRequest);
    }

    @Override
    public void heedMessageRemove() {
        if (isVisible()) {
            configureActivity(true);
        }
        boolean hasRequest = _dvr.hasSchedulingRequest();
        _seriesList.setDragEnabled(!hasRequest);
    }

    /**
     * Look through the pending message queue and determine if there is an active request.
     *
     * @return the result of setActivity for the active message's description
     */
    private boolean configureActivity(boolean scheduling) {
        // Stays null unless a queued priority action is found, so the activity display is cleared
        // when nothing matches.
        String activityText = null;

        try {
            IMoxi moxis = _dvr.getMoxi();
            if (moxis != null) {
                Iterable<IOutgoingMessage> messages = _dvr.getMoxi().getMessageQueue().getQueue();
                // Takes the description of the first queued message whose action is a
                // DVRPriorityAction. Any exception, including a message that cannot be cast to
                // IRCCOutgoingMessage, is logged and leaves the text null.
                for (IOutgoingMessage message : messages) {
                    IRCCOutgoingMessage rcc = (IRCCOutgoingMessage) message;
                    if (rcc.getAction() instanceof DVRPriorityAction) {
                        activityText = rcc.getAction().getDescription();
                        break;
                    }
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "failed to configure activity", e);
        }
        return setActivity(activityText);
    }

    @Override
    public boolean setActivity(String text) {
        boolean ret = super.setActivity(text);
        // Save is enabled only when the superclass call returns false and the order has changed.
        setSaveButtonEnabled(!ret && isPriorityChanged());
        return ret;
    }

    /**
     * Enable or disable the "Save" button
     */
    private void setSaveButtonEnabled(boolean enabled) {
        _saveButton.setEnabled(enabled);
    }

    /**
     * Check whether the series order differs from the original order
     */
    private boolean isPriorityChanged() {
        // Compares the two orders element by element with equals; false before the adapter exists.
        return _adapter != null && !Arrays.equals(_adapter.getOriginalSeriesOrder().toArray(), _series.toArray());
    }

    /**
     * Check that a saved order is a permutation of the indices of a list of the given size
     */
    private static boolean isSavedOrderValid(int[] order, int size) {
        // Example with size 3: [2, 0, 1] passes, [0, 0, 2] fails on the repeated 0, and a length
        // other than 3 fails, for instance when the series count changed between save and reload.
        if (order.length != size) {
            return false;
        }
        boolean[] seen = new boolean[size];
        for (int index : order) {
            if (index < 0 || index >= size || seen[index]) {
                return false;
            }
            seen[index] = true;
        }
        return true;
    }

    @Override
    public String getTrackerIdentity() {
        return "series.edit.priorities.overlay";
    }

    @Override
    public void heedParentalControlsStatus() {
        // Any parental controls status change closes all overlays.
        removeAllOverlays();
    }

    @Override
    public String getTitle() {
        return getResources().getString(R.string.series_priorities_title);
    }

    /**
     * Displays custom action bar
     */
    private void setUpCustomViewActionBar(View curView) {
        // The title view is inflated without a parent and centred in the action bar through
        // ActionBar.LayoutParams with Gravity.CENTER.
        final View actionBarLayout = LayoutInflater.from(getActivity().getApplicationContext()).inflate(R.layout.custom_layout_actionbar_centered_title,
                null);

        _txtViewCenteredTitle = (TextView) actionBarLayout.findViewById(R.id.title_action_bar);
        _txtViewCenteredTitle.setText(getTitle());

        _customNav = actionBarLayout;
        ActionBar.LayoutParams layoutParams = new ActionBar.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
        getActivity().getActionBar().setCustomView(actionBarLayout, layoutParams);
        getActivity().getActionBar().setDisplayShowCustomEnabled(true);
    }

    private class SaveSeriesPrioritiesAsyncTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            // Runs off the UI thread and passes both the original and the edited order to the DVR
            // manager.
            _dvr.setSeriesPriorities(_adapter.getOriginalSeriesOrder(), _series);
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // onPostExecute is not called for a cancelled task, so only a completed save clears
            // the field here.
            _saveSeriesPriorityTask = null;
        }
    }

    /**
     * Loads the series priority data from DVR manager async
     */
    private class LoadSeriesPriorityAsync extends AsyncTask<Void, Void, List<IDVRSeriesRecording>> {
        @Override
        protected List<IDVRSeriesRecording> doInBackground(Void... params) {
            List<IDVRSeriesRecording> seriesRecordingList = _dvr.getAllSeriesInPriorityOrder();
            for (IDVRSeriesRecording seriesRecording : seriesRecordingList) {
                // Called only for its effect, on the background thread; its return value is
                // discarded.
                seriesRecording.getScheduledEpisodes();
            }
            return seriesRecordingList;
        }

        @Override
        protected void onPostExecute(List<IDVRSeriesRecording> seriesRecordingList) {
            _loadingProgressBar.setVisibility(View.GONE);
            // An empty result shows the no-matches message and hides both the list and its header.
            if (seriesRecordingList.size() > 0) {
                _noMatchesTextView.setVisibility(View.GONE);
                _seriesList.setVisibility(View.VISIBLE);
                _searchResultsHeader.setVisibility(View.VISIBLE);
                _countText.setText(String.format(getResources().getString(R.string.search_result_count), seriesRecordingList.size()));
            } else {
                _noMatchesTextView.setVisibility(View.VISIBLE);
                _seriesList.setVisibility(View.GONE);
                _searchResultsHeader.setVisibility(View.GONE);
            }
            List<IDVRSeriesRecording> originalOrder = null;
            // Example: loaded [A, B, C] with saved order [2, 0, 1] rebuilds _series as [C, A, B]
            // and keeps a copy of [A, B, C] as the original order. Otherwise the loaded list
            // itself becomes the working order.
            if (_originalSavedOrder != null && isSavedOrderValid(_originalSavedOrder, seriesRecordingList.size())) {
                _series = new ArrayList<IDVRSeriesRecording>();
                for (int i = 0; i < _originalSavedOrder.length; i++) {
                    _series.add(i, seriesRecordingList.get(_originalSavedOrder[i]));
                }
                originalOrder = new ArrayList<IDVRSeriesRecording>(seriesRecordingList);
                _originalSavedOrder = null;
            } else {
                _originalSavedOrder = null;
                _series = seriesRecordingList;
            }
            // When no saved order was applied, the adapter's own default original order is left in
            // place.
            _adapter = new SeriesPrioritiesArrayAdapter(getActivity(), _series);
            if (originalOrder != null) {
                _adapter.setOriginalSeriesOrder(originalOrder);
            }

            initSeriesList();
            // True only after a restored order that differs from the loaded one.
            setSaveButtonEnabled(isPriorityChanged());
        }
    }

    private class SeriesFloatViewManager extends SimpleFloatViewManager {
        public SeriesFloatViewManager(ListView lv) {
            super(lv);
        }

        @Override
        public View onCreateFloatView(int position) {
            // Converts the adapter position to a child index among the visible rows; for example
            // position 5, one header and first visible position 3 give child 3.
            View v = _seriesList.getChildAt(position + _seriesList.getHeaderViewsCount() -
                    _seriesList.getFirstVisiblePosition());

            // No float view is created when the row is not currently on screen.
            if (v == null) {
                return null;
            }

            // Save the floating series item so that we can reset its appearance when it returns to
            // the list view.
            ShowingContent.ShowingItemWrapper item = ShowingContent.getPopulatedItem(v);

            // Colours the dragged row's title and number with the brand colour and stores the
            // populated item in the float view's tag, so onDestroyFloatView can restore the
            // colours.
            int brandColor = BaseApplication.getBrandColor();
            item.title.setTextColor(brandColor);
            item.priorityNumber.setTextColor(brandColor);

            View floatView = super.onCreateFloatView(position);

            floatView.setTag(item);

            return floatView;
        }

        @Override
        public void onDestroyFloatView(View floatView) {
            ShowingContent.ShowingItemWrapper item = (ShowingContent.ShowingItemWrapper) floatView.getTag();

            if (item != null) {
                // Reset the color of the text elements.
                int defaultColor = _seriesList.getContext().getResources().getColor(R.color.text);

                item.title.setTextColor(defaultColor);
                item.priorityNumber.setTextColor(defaultColor);
            }

            // Each drop may have changed the order, so the Save state is recomputed.
            setSaveButtonEnabled(isPriorityChanged());

            super.onDestroyFloatView(floatView);
        }
    }
}
