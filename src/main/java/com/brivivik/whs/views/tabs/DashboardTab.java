/*
 * Builds a dashboard fragment of horizontal rows: most popular, rentals, recent recordings,
 * upcoming recordings, movies and kids. Each row is added only when its feature flag in
 * MoxiSharedPreferences is true. On resume, updateSections starts the most-popular request and one
 * AsyncTask each for the VOD, DVR and EPG feeds. Each task shows its rows' spinners in
 * onPreExecute, gathers and sorts items in doInBackground, and fills the rows through
 * populateCategory in onPostExecute. onPause unregisters the broadcast receiver and cancels
 * running tasks. Loaded lists are static, and EPG rows are reused until a stored refresh time
 * passes; item clicks pass a parental-controls check before a details overlay opens.
 */
package com.brivivik.whs.views.tabs;

import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.brivivik.whs.R;
import com.brivivik.whs.app.BaseApplication;
import com.brivivik.whs.app.BaseFragment;
import com.brivivik.whs.app.MainActivity;
import com.brivivik.whs.app.MoxiSharedPreferences;
import com.brivivik.whs.model.dvr.DVRManager;
import com.brivivik.whs.model.dvr.recordings.IDVRRecording;
import com.brivivik.whs.model.guide.epg.GuideManager;
import com.brivivik.whs.model.guide.epg.model.IShowing;
import com.brivivik.whs.model.player.MiniGuideShowing;
import com.brivivik.whs.model.vod.VODManager;
import com.brivivik.whs.model.vod.model.IVODAsset;
import com.brivivik.whs.util.ColorImageHelper;
import com.brivivik.whs.util.db.ColumnHelper;
import com.brivivik.whs.util.network.Reachability;
import com.brivivik.whs.util.parentalcontrols.ParentalControls;
import com.brivivik.whs.util.recommendations.MostPopularRequest;
import com.brivivik.whs.views.loadingspinner.LoadingSpinner;
import com.brivivik.whs.views.overlays.ShowingDetailsOverlay;
import com.brivivik.whs.views.tabs.adapters.DashboardRecordingsAdapter;
import com.brivivik.whs.views.tabs.adapters.DashboardShowingAdapter;
import com.brivivik.whs.views.utils.HorizontalListView;
import com.brivivik.whs.views.vod.VODAssetListAdapter;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.EnumMap;
import java.util.GregorianCalendar;
import java.util.List;

public class DashboardTab extends BaseFragment {

    private static final String TAG = DashboardTab.class.getSimpleName();

    /**
     * Preference key holding an epoch-millisecond time after which the Movies and Kids rows must
     * be reloaded. When the key is unset, getLong returns 0, and any current time is greater than
     * that, so a reload is forced.
     */
    private static final String TIME_TO_REFRESH_EPG_DASHBOARD_ITEMS = "time_to_refresh_dashboard_items";
    /**
     * Per-row cap applied separately to each category by the DVR and EPG tasks. The cap is checked
     * before sorting, so with 40 complete recordings the first 25 in DVRManager's order are kept
     * and then sorted.
     */
    private static final int MAX_ITEMS_PER_TAB = 25;

    private ViewGroup _mainContentView;
    /**
     * One entry per row actually added in onCreateView. Categories whose flag is off have no
     * entry, so setLoadingSpinner and populateCategory do nothing for them.
     */
    private EnumMap<EDashboardCategory, View> _categoryViewMap = new EnumMap<EDashboardCategory, View>(EDashboardCategory.class);

    private DashboardBroadcastReceiver _broadcastReceiver;
    private MostPopularRequest _mostPopularRequest;
    /**
     * Each task field is non-null only while that task is pending. updateSections uses null to
     * avoid starting a second task of the same kind, and both onPostExecute and onPause reset the
     * field.
     */
    private DashboardVodContentRequestTask _dashboardVodContentRequestTask;
    private DashboardDvrContentRequestTask _dashboardDvrContentRequestTask;
    private DashboardEpgContentRequestTask _dashboardEpgContentRequestTask;
    /**
     * These lists are static, so they outlive the fragment instance. updateSections reads _movies
     * and _kids to decide whether EPG rows can be redrawn without reloading. _vodAssets starts as
     * null, while the others start empty.
     */
    private static List<IVODAsset> _vodAssets;
    private static List<IDVRRecording> _myRecordings = new ArrayList<IDVRRecording>();
    private static List<IDVRRecording> _scheduledToRecord = new ArrayList<IDVRRecording>();
    private static List<IShowing> _movies = new ArrayList<IShowing>();
    private static List<IShowing> _kids = new ArrayList<IShowing>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.i(TAG, "onCreate");

        super.onCreate(savedInstanceState);
        // Without this call the fragment's onCreateOptionsMenu and onPrepareOptionsMenu are not
        // invoked.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i(TAG, "onCreateView");

        super.onCreateView(inflater, container, savedInstanceState);
        // attachToRoot is false because the fragment manager attaches the returned view to the
        // container itself.
        View curView = inflater.inflate(R.layout.fragment_dashboard, container, false);
        _mainContentView = (ViewGroup)curView.findViewById(R.id.content_layout);

        // Add in all dashboard categories...
        if(MoxiSharedPreferences.getInstance().getBoolean("mobile_recommendation_supported", false))
        {
            // Dummy header onclick listener...
            View.OnClickListener mostPopularHeaderOnClickListener = new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {

                }

            };

            // The order of the addCategory calls sets the top-to-bottom order of rows, since each
            // call appends to _mainContentView.
            addCategory(inflater, EDashboardCategory.MostPopular, R.string.dashboard_tab_most_popular, mostPopularHeaderOnClickListener);
        }

        if(MoxiSharedPreferences.getInstance().getBoolean("mobile_vod_supported_dev", false)) {
            // Add in "My Rentals" dashboard category...
            // Header onclick listener...
            View.OnClickListener myRentalsHeaderOnClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Handle display of VOD tab.
                    MainActivity activity = (MainActivity) getActivity();
                    activity.openVodTab();
                }
            };

            addCategory(inflater, EDashboardCategory.MyRentals, R.string.dashboard_tab_my_rentals, myRentalsHeaderOnClickListener);
        }

        if(MoxiSharedPreferences.getInstance().getBoolean("mobile_dvr_supported", false))
        {
            // Header onclick listener...
            View.OnClickListener recordingsHeaderOnClickListener = new View.OnClickListener()
            {

                @Override
                public void onClick(View v)
                {
                    // Handle display of DVR tab.
                    MainActivity activity = (MainActivity) getActivity();
                    activity.openDvrTab();
                }

            };

            // Both recording rows share one header listener, so either header opens the DVR tab.
            addCategory(inflater, EDashboardCategory.MyRecordings, R.string.dashboard_tab_recent_recordings, recordingsHeaderOnClickListener);
            addCategory(inflater, EDashboardCategory.ScheduledToRecord, R.string.dashboard_tab_upcoming_recordings, recordingsHeaderOnClickListener);

        }

        if(MoxiSharedPreferences.getInstance().getBoolean("mobile_epg_supported", false))
        {
            // Header onclick listener...
            View.OnClickListener epgHeaderOnClickListener = new View.OnClickListener()
            {

                @Override
                public void onClick(View v)
                {
                    // Handle display of guide tab.
                    MainActivity activity = (MainActivity) getActivity();
                    activity.openGuideTab();
                }
            };

            // Movies and Kids share the guide-tab header listener and are both filled by
            // populateEpgSections.
            addCategory(inflater, EDashboardCategory.Movies, R.string.dashboard_tab_movies, epgHeaderOnClickListener);

            addCategory(inflater, EDashboardCategory.Kids, R.string.dashboard_tab_kids, epgHeaderOnClickListener);
        }

        // Display the action bar...
        getActivity().getActionBar().show();
        // The action bar is shown with a non-clickable home icon and no up arrow.
        getActivity().getActionBar().setHomeButtonEnabled(false);
        getActivity().getActionBar().setDisplayHomeAsUpEnabled(false);

        return curView;
    }

    @Override
    public void onResume() {
        super.onResume();

        // A fresh receiver is registered on every resume and unregistered in onPause, so
        // broadcasts are handled only between those two calls.
        _broadcastReceiver = new DashboardBroadcastReceiver();
        BaseApplication.registerNotificationReceiver(_broadcastReceiver, _broadcastReceiver.getFilter());

        // Runs on every resume. The VOD and DVR rows reload each time because onPause nulled their
        // task fields, while the EPG rows may be redrawn from cached lists.
        updateSections();
    }

    /**
     * Starts loading for every enabled feed. The most-popular request is issued on every call with
     * no in-flight guard, and its row is filled later when a "most_popular_updated" broadcast
     * reaches the receiver. VOD and DVR reload whenever no task of their kind is pending. EPG
     * reloads only when stale or empty.
     */
    private void updateSections() {
        if(MoxiSharedPreferences.getInstance().getBoolean("mobile_recommendation_supported", false)) {
            // Get most popular from the server....
            Log.i(TAG, "Request Most Popular dashboard data.");
            setLoadingSpinner(EDashboardCategory.MostPopular, true);
            _mostPopularRequest = MostPopularRequest.getInstance(Reachability.getInstance().getCountry(), 25);
            _mostPopularRequest.loadData();
        }

        // The null check stops a second VOD task while one is pending, for example when a
        // "parental_controls_status" broadcast calls updateSections during a load.
        if (_dashboardVodContentRequestTask == null && MoxiSharedPreferences.getInstance().getBoolean("mobile_vod_supported_dev", false)) {
            // Get Vod nOw data from data manager
            Log.i(TAG, "Request dashboard VOD data.");
            _dashboardVodContentRequestTask = new DashboardVodContentRequestTask();
            _dashboardVodContentRequestTask.execute();
        }
        if (_dashboardDvrContentRequestTask == null && MoxiSharedPreferences.getInstance().getBoolean("mobile_dvr_supported", false)) {
            // Get Dvr Recordings data from data manager
            Log.i(TAG, "Request dashboard DVR data.");
            _dashboardDvrContentRequestTask = new DashboardDvrContentRequestTask();
            _dashboardDvrContentRequestTask.execute();
        }
        if (_dashboardEpgContentRequestTask == null && MoxiSharedPreferences.getInstance().getBoolean("mobile_epg_supported", false)) {
            // Get Epg Showings data from data manager
            long currentTime = new Date().getTime();
            long timeToRefreshSetting = MoxiSharedPreferences.getInstance().getLong(TIME_TO_REFRESH_EPG_DASHBOARD_ITEMS, 0);
            boolean reloadMovies = _movies == null || _movies.isEmpty() ? true : false;
            boolean reloadKids = _kids == null || _kids.isEmpty() ? true : false;
            // Reload when the refresh time has passed or either the movies or kids feed is empty.
            if (currentTime > timeToRefreshSetting || reloadMovies || reloadKids) {
                Log.i(TAG, "Request dashboard EPG data.");
                _dashboardEpgContentRequestTask = new DashboardEpgContentRequestTask();
                _dashboardEpgContentRequestTask.execute();
            } else {
                // No task runs in this branch, so the spinners were never shown. The
                // setLoadingSpinner(false) calls inside populateEpgSections only keep them hidden.
                populateEpgSections();
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // The field is nulled after unregistering, so a second onPause without a resume does not
        // unregister twice, and the next onResume makes a new receiver.
        if(_broadcastReceiver != null)
        {
            BaseApplication.unregisterNotificationReceiver(_broadcastReceiver);
            _broadcastReceiver = null;
        }

        if (_dashboardVodContentRequestTask != null) {
            // cancel(true) may interrupt doInBackground, and onPostExecute then never runs. Lists
            // already cleared in onPreExecute stay empty, so an empty Movies or Kids list forces
            // an EPG reload on the next resume.
            _dashboardVodContentRequestTask.cancel(true);
            _dashboardVodContentRequestTask = null;
        }

        if (_dashboardDvrContentRequestTask != null) {
            _dashboardDvrContentRequestTask.cancel(true);
            _dashboardDvrContentRequestTask = null;
        }

        if (_dashboardEpgContentRequestTask != null) {
            _dashboardEpgContentRequestTask.cancel(true);
            _dashboardEpgContentRequestTask = null;
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Inflate the menu; this adds items to the action bar if it is present.
        inflater.inflate(R.menu.actions_dashboard, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Every action-bar item is visited, but updateMenuItemViews recolors only the search icon.
        for (int index = 0; index < menu.size(); index++) {
            updateMenuItemViews(menu.getItem(index));
        }
        super.onPrepareOptionsMenu(menu);
    }

    private void updateMenuItemViews(MenuItem item) {
        final int id = item.getItemId();
        if (id == R.id.search) {
            ColorImageHelper.colorize(item.getIcon(), false);
        }
    }

    /**
     * Inflates a vod_leaf_item row, sets its header text and brand color, attaches the header
     * click listener, then appends the row and records it in _categoryViewMap. It needs
     * _mainContentView to be set first, so it is called only from onCreateView after the lookup.
     */
    private void addCategory(LayoutInflater inflater, EDashboardCategory type, int resourceId, View.OnClickListener headerOnClickListener) {
        View categoryView = inflater.inflate(R.layout.vod_leaf_item, null);

        TextView header = (TextView) categoryView.findViewById(R.id.asset_header);
        header.setTextColor(BaseApplication.getBrandColor());
        header.setText(getActivity().getString(resourceId));
        header.setOnClickListener(headerOnClickListener);

        _mainContentView.addView(categoryView);
        _categoryViewMap.put(type, categoryView);
    }

    /**
     * Showing the spinner hides both the list and the empty label, using INVISIBLE so the row
     * keeps its height. Hiding the spinner leaves the list and label as populateCategory set them,
     * which is why callers populate first and hide the spinner afterwards.
     */
    private void setLoadingSpinner(EDashboardCategory type, boolean showSpinner) {
        View view = _categoryViewMap.get(type);
        if (view != null) {
            LoadingSpinner spinner = (LoadingSpinner) view.findViewById(R.id.loadingSpinner);
            HorizontalListView list = (HorizontalListView) view.findViewById(R.id.assets);
            TextView noItemsLabel = (TextView)view.findViewById(R.id.no_assets_label);

            if (showSpinner) {
                list.setVisibility(View.INVISIBLE);
                noItemsLabel.setVisibility(View.INVISIBLE);
                spinner.setVisibility(View.VISIBLE);
            } else {
                spinner.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * A null adapter means the category has no items: the list is hidden and the "no items" label
     * is shown. Otherwise the label is removed and the adapter installed. A click listener
     * resolves the tapped item's parental lock before handing it to handleItemClicked.
     */
    private void populateCategory(final EDashboardCategory type, ListAdapter adapter) {
        View view = _categoryViewMap.get(type);
        if (view != null) {
            HorizontalListView list = (HorizontalListView) view.findViewById(R.id.assets);
            TextView noItemsLabel = (TextView)view.findViewById(R.id.no_assets_label);

            if (adapter != null) {
                noItemsLabel.setVisibility(View.GONE);

                list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // Declared final so the PIN callback below can still use the item after
                        // onItemClick has returned.
                        final Object item = parent.getItemAtPosition(position);
                        ParentalControls.EPCLockType lockType = ParentalControls.EPCLockType.PCLOCK_UNLOCKED;

                        // Only rentals and recordings are checked for a lock. Items in the Movies,
                        // Kids and MostPopular rows are always treated as unlocked here.
                        if (type == EDashboardCategory.MyRentals) {
                            // The cast relies on each row's adapter item type: IVODAsset from
                            // VODAssetListAdapter for rentals, and IDVRRecording from
                            // DashboardRecordingsAdapter for both recording rows.
                            lockType = ((IVODAsset) item).getLockType();
                        } else if (type == EDashboardCategory.MyRecordings || type == EDashboardCategory.ScheduledToRecord) {
                            lockType = ((IDVRRecording) item).getLockType();
                        }

                        if (lockType != ParentalControls.EPCLockType.PCLOCK_UNLOCKED) {
                            // For a locked item, the click proceeds only if the PIN entry reports
                            // success; a failed or cancelled entry does nothing.
                            ParentalControls.getInstance().suspend(new ParentalControls.PINEntryListener() {
                                @Override
                                public void onPINEntryResult(boolean success) {
                                    if (success) {
                                        handleItemClicked(type, item);
                                    }
                                }
                            });
                        } else {
                            handleItemClicked(type, item);
                        }
                    }
                });

                list.setAdapter(adapter);
                // Needed because setLoadingSpinner(true) left the list INVISIBLE.
                list.setVisibility(View.VISIBLE);
            } else {
                // INVISIBLE rather than GONE keeps the row's height while the empty label is
                // shown.
                list.setVisibility(View.INVISIBLE);
                noItemsLabel.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Keys of _categoryViewMap. The display order comes from the addCategory calls, not from the
     * order of these constants.
     */
    private enum EDashboardCategory {
        MostPopular,
        MyRentals,
        MyRecordings,
        ScheduledToRecord,
        Movies,
        Kids,
    }

    /**
     * Opens one details overlay per click, choosing the overlay factory by category: asset id for
     * rentals, recording id for both recording rows, and numeric guide event id for showing rows.
     */
    private void handleItemClicked(EDashboardCategory type, Object item) {

        // Only act on the click when no details overlay is already showing.
        if(ShowingDetailsOverlay.getCurrentShowingInstance() == null)
        {
            Fragment fragment = null;

            if (type == EDashboardCategory.MyRentals) {
                String assetId = ((IVODAsset) item).getIdentity();
                fragment = ShowingDetailsOverlay.newAssetInstance(assetId);
            } else if (type == EDashboardCategory.MyRecordings || type == EDashboardCategory.ScheduledToRecord) {
                String dvrId = ((IDVRRecording) item).getIdentity();
                fragment = ShowingDetailsOverlay.newRecordingInstance(dvrId);
            } else if (type == EDashboardCategory.Movies || type == EDashboardCategory.Kids || type == EDashboardCategory.MostPopular) {
                // Integer.valueOf parses the showing identity as a decimal int and throws
                // NumberFormatException for non-numeric text.
                int guideEventId = Integer.valueOf(((IShowing)item).getIdentity());
                fragment = ShowingDetailsOverlay.newShowingInstance(guideEventId);
            } else {
                // No action!
            }

            if(fragment != null)
            {
                // Add the view of the details fragment
                addOverlayFragment(fragment, true);
            }
        }
    }

    /**
     * The country code from the intent is only logged. The row is built from whatever showings
     * _mostPopularRequest currently holds.
     */
    private void mostPopularUpdated(Intent intent) {
        String countryCode = intent.getStringExtra("most_popular_country_code");
        Log.i(TAG, "mostPopularUpdated " + countryCode);

        // The null check covers a broadcast arriving when no request was made. In that case the
        // empty state is set, which is a no-op if the row was never added.
        if (_mostPopularRequest != null && _mostPopularRequest.getShowings().size() > 0) {
            List<IShowing> items = _mostPopularRequest.getShowings();
            populateCategory(EDashboardCategory.MostPopular, new DashboardShowingAdapter(getActivity(), items));
        } else {
            populateCategory(EDashboardCategory.MostPopular, null);
        }
        // The spinner is hidden after populating, so the list or empty label becomes the visible
        // element.
        setLoadingSpinner(EDashboardCategory.MostPopular, false);
    }

    /**
     * Fills the Movies and Kids rows from the static lists, used both after an EPG task finishes
     * and when cached data is still fresh. An empty or null list shows the "no items" label.
     */
    private void populateEpgSections() {
        // Populate Movies
        if (_movies != null && !_movies.isEmpty()) {
            populateCategory(EDashboardCategory.Movies, new DashboardShowingAdapter(getActivity(), _movies));
        } else {
            populateCategory(EDashboardCategory.Movies, null);
        }
        setLoadingSpinner(EDashboardCategory.Movies, false);

        // Populate Kids
        if (_kids != null && !_kids.isEmpty()) {
            populateCategory(EDashboardCategory.Kids, new DashboardShowingAdapter(getActivity(), _kids));
        } else {
            populateCategory(EDashboardCategory.Kids, null);
        }
        setLoadingSpinner(EDashboardCategory.Kids, false);
    }

    /**
     * Handles two broadcast actions while the fragment is resumed. "most_popular_updated" fills
     * the MostPopular row. "parental_controls_status" reruns updateSections.
     */
    public class DashboardBroadcastReceiver extends BroadcastReceiver
    {
        /**
         * The action strings here must match the ones tested in onReceive; an action missing from
         * the filter never reaches onReceive.
         */
        public IntentFilter getFilter() {

            IntentFilter filter = new IntentFilter();

            filter.addAction("most_popular_updated");
            filter.addAction("parental_controls_status");

            return filter;
        }

        @Override
        public void onReceive(Context context, Intent intent)
        {
            Log.i(TAG, "onReceive: " + intent.getAction());
            {

                if (intent.getAction().equals("most_popular_updated")) {
                    Log.i(TAG, "broadcast recieved " + intent.getAction());
                    if (intent.getAction().equals("most_popular_updated")) {
                        mostPopularUpdated(intent);
                    }
                } else if (intent.getAction().equals("parental_controls_status")) {
                    // Task fields guard the reload, so pending VOD, DVR or EPG tasks are not
                    // restarted. EPG rows may just be redrawn from cache, while the most-popular
                    // request is issued again.
                    updateSections();
                }
            }
        }
    }

    /**
     * Loads the current rental assets off the main thread, sorts them by start time, and fills the
     * MyRentals row with a VODAssetListAdapter.
     */
    private class DashboardVodContentRequestTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected void onPreExecute() {
            // Empties the list from the previous load before the new load replaces the static
            // reference in doInBackground.
            if (_vodAssets != null) {
                _vodAssets.clear();
            }
            setLoadingSpinner(EDashboardCategory.MyRentals, true);
        }

        @Override
        protected Void doInBackground(Void... params) {
            Calendar now = GregorianCalendar.getInstance();

            // Written on the background thread and read in onPostExecute on the main thread;
            // AsyncTask makes doInBackground's writes visible to onPostExecute.
            _vodAssets = VODManager.getInstance().getMyRentalCategoryAssets(now);

            if (_vodAssets != null) {
                // Sort My Rentals List...
                _vodAssets = sortMyRentalsVodAssets(_vodAssets);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            if (_vodAssets != null && _vodAssets.size() > 0) {
                populateCategory(EDashboardCategory.MyRentals, new VODAssetListAdapter(getActivity(), _vodAssets, null, true));
            } else {
                populateCategory(EDashboardCategory.MyRentals, null);
            }
            setLoadingSpinner(EDashboardCategory.MyRentals, false);
            _dashboardVodContentRequestTask = null;
        }

        /**
         * Sorts a copy in ascending start-time order: start times 300, 100, 200 become 100, 200,
         * 300. Explicit comparisons avoid the overflow that subtracting two longs could give.
         */
        private ArrayList<IVODAsset> sortMyRentalsVodAssets(List<IVODAsset> _assets)
        {
            ArrayList<IVODAsset> aux = new ArrayList<IVODAsset>();
            aux.addAll(_assets);
            // Compare method compares only epoch time value...
            Collections.sort(aux, new Comparator<IVODAsset>()
            {
                public int compare(IVODAsset asset1, IVODAsset asset2)
                {
                    long startTimeIntervalAsset1 = asset1.getStartTimeInterval();
                    long startTimeIntervalAsset2 = asset2.getStartTimeInterval();
                    return startTimeIntervalAsset1 > startTimeIntervalAsset2 ? +1 : startTimeIntervalAsset1 < startTimeIntervalAsset2 ? -1 : 0;
                }
            });

            return aux;
        }
    }

    /**
     * Splits all DVR recordings into the recent and upcoming rows, sorts each, and fills both
     * rows. Results build up in the task's own lists and replace the static lists only in
     * onPostExecute.
     */
    private class DashboardDvrContentRequestTask extends AsyncTask<Void, Void, Void> {
        private List<IDVRRecording> _loadedMyRecordings = new ArrayList<IDVRRecording>();
        private List<IDVRRecording> _loadedScheduledToRecord = new ArrayList<IDVRRecording>();

        @Override
        protected void onPreExecute() {
            if (_myRecordings != null) {
                _myRecordings.clear();
            }
            setLoadingSpinner(EDashboardCategory.MyRecordings, true);

            if (_scheduledToRecord != null) {
                _scheduledToRecord.clear();
            }
            setLoadingSpinner(EDashboardCategory.ScheduledToRecord, true);
        }

        @Override
        protected Void doInBackground(Void... params) {
            List<IDVRRecording> allRecordings = DVRManager.getInstance().getAllRecordings();
            int myRecordingsCount = 0;
            int scheduledToRecordCount = 0;

            // Each non-template recording lands in at most one list, chosen by its display status.
            for (IDVRRecording rec : allRecordings) {
                // Dont pay attention to series templates.
                if (!rec.isSeriesTemplate()) {
                    IDVRRecording.DVRShowingStatus recordingStatus = rec.getDisplayStatus();

                    // Complete or in-progress recordings go to My Recordings, and future ones go
                    // to Scheduled. Any other status is dropped. Once the recent list holds 25, a
                    // further complete recording fails the else-if status test and is also dropped
                    // rather than moving to the other list.
                    if ((recordingStatus == IDVRRecording.DVRShowingStatus.DVRShowingStatusComplete || recordingStatus == IDVRRecording.DVRShowingStatus.DVRShowingStatusInProgress) && (myRecordingsCount < MAX_ITEMS_PER_TAB)) {
                        _loadedMyRecordings.add(rec);
                        myRecordingsCount++;
                    } else if (recordingStatus == IDVRRecording.DVRShowingStatus.DVRShowingStatusFuture && (scheduledToRecordCount < MAX_ITEMS_PER_TAB)) {
                        _loadedScheduledToRecord.add(rec);
                        scheduledToRecordCount++;
                    }
                }
            }

            // Sort the resulting lists
            if (_loadedMyRecordings != null) {
                // Sorted copies stay on this task until onPostExecute stores them in the static
                // lists; that copy is what the next onPreExecute clears.
                _loadedMyRecordings = sortMyRecordingsList(_loadedMyRecordings);
            }
            if (_loadedScheduledToRecord != null) {
                _loadedScheduledToRecord = sortScheduledToRecordList(_loadedScheduledToRecord);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // The static lists now refer to this task's sorted copies, so a later task's
            // onPreExecute clears these objects.
            _myRecordings = _loadedMyRecordings;
            _scheduledToRecord = _loadedScheduledToRecord;
            if (_myRecordings != null && _myRecordings.size() > 0) {
                populateCategory(EDashboardCategory.MyRecordings, new DashboardRecordingsAdapter(getActivity(), _myRecordings));
            } else {
                populateCategory(EDashboardCategory.MyRecordings, null);
            }
            setLoadingSpinner(EDashboardCategory.MyRecordings, false);
            if (_scheduledToRecord != null && _scheduledToRecord.size() > 0) {
                populateCategory(EDashboardCategory.ScheduledToRecord, new DashboardRecordingsAdapter(getActivity(), _scheduledToRecord));
            } else {
                populateCategory(EDashboardCategory.ScheduledToRecord, null);
            }
            setLoadingSpinner(EDashboardCategory.ScheduledToRecord, false);
            _dashboardDvrContentRequestTask = null;
        }


        /**
         * Sorts a copy newest first: start times 100, 300, 200 become 300, 200, 100.
         */
        private ArrayList<IDVRRecording> sortMyRecordingsList(List<IDVRRecording> _recordings)
        {
            ArrayList<IDVRRecording> aux = new ArrayList<IDVRRecording>();
            aux.addAll(_recordings);
            // Compare method compares the epoch time value...
            // In my recordings, show newest recordings first...
            Collections.sort(aux, new Comparator<IDVRRecording>()
            {
                public int compare(IDVRRecording rec1, IDVRRecording rec2)
                {
                    // Get the start time of the showing.
                    long startTimeIntervalDateRec1 = rec1.getStartTimeInterval();
                    long startTimeIntervalDateRec2 = rec2.getStartTimeInterval();
                    return startTimeIntervalDateRec1 > startTimeIntervalDateRec2 ? -1 : startTimeIntervalDateRec1 < startTimeIntervalDateRec2 ? 1 : 0;
                }
            });

            return aux;
        }

        /**
         * Sorts a copy soonest first: start times 300, 100, 200 become 100, 200, 300, the reverse
         * of sortMyRecordingsList.
         */
        private ArrayList<IDVRRecording> sortScheduledToRecordList(List<IDVRRecording> _recordings)
        {
            ArrayList<IDVRRecording> aux = new ArrayList<IDVRRecording>();
            aux.addAll(_recordings);
            // Compare method compares the epoch time value...
            // In upcoming recordings, show soonest start time first...
            Collections.sort(aux, new Comparator<IDVRRecording>()
            {
                public int compare(IDVRRecording rec1, IDVRRecording rec2)
                {
                    // Get the start time of the showing.
                    long startTimeIntervalDateRec1 = rec1.getStartTimeInterval();
                    long startTimeIntervalDateRec2 = rec2.getStartTimeInterval();
                    return startTimeIntervalDateRec1 > startTimeIntervalDateRec2 ? +1 : startTimeIntervalDateRec1 < startTimeIntervalDateRec2 ? -1 : 0;
                }
            });
            return aux;
        }
    }

    /**
     * Scans the showings airing now, keeps up to 25 movies and 25 children's showings ordered by
     * channel, and records the earliest end time among matching showings as the next refresh time.
     */
    private class DashboardEpgContentRequestTask extends AsyncTask<Void, Void, Void> {
        private List<IShowing> _loadedMovies = new ArrayList<IShowing>();
        private List<IShowing> _loadedKids = new ArrayList<IShowing>();

        @Override
        protected void onPreExecute() {
            if (_movies != null) {
                _movies.clear();
            }
            setLoadingSpinner(EDashboardCategory.Movies, true);
            if (_kids != null) {
                _kids.clear();
            }
            setLoadingSpinner(EDashboardCategory.Kids, true);
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Seconds since the epoch, truncated to int, are passed to getCurrentShowingsCursor.
            int time = (int)(new Date().getTime() / 1000);
            Cursor currentShowingsCursor = GuideManager.getInstance().getCurrentShowingsCursor(time);

            // Resetting to 0 lets updateEpgRefreshTime take the minimum of this scan's end times
            // only. If no showing matches, the value stays 0, so the next updateSections reloads.
            MoxiSharedPreferences.getInstance().putLong(TIME_TO_REFRESH_EPG_DASHBOARD_ITEMS, 0);

            int moviesCount = 0;
            int kidsCount = 0;

            if (currentShowingsCursor != null) {
                while (currentShowingsCursor.moveToNext()) {
                    // The category text is matched as a case-insensitive substring. "movies" is
                    // tested first, so a showing whose categories contain both words goes only to
                    // Movies.
                    String categories = ColumnHelper.getCursorString(currentShowingsCursor,
                            "program_bind_cat", null);
                    // The end time is in epoch milliseconds, the same unit as the stored refresh
                    // time and the current time read in updateSections.
                    long endTimeInterval = ColumnHelper.getCursorCalendar(currentShowingsCursor, "sched_end_date",
                            System.currentTimeMillis()).getTimeInMillis();
                    if (categories != null && categories.toLowerCase().contains("movies")) {
                        // The refresh time is updated even for showings past the 25-item cap, so
                        // the rows go stale when any matching showing ends, listed or not.
                        updateEpgRefreshTime(endTimeInterval);
                        // Limit of MAX_ITEMS_PER_TAB items per category.
                        if (moviesCount < MAX_ITEMS_PER_TAB) {
                            MiniGuideShowing miniguideShowing = new MiniGuideShowing();
                            // A new MiniGuideShowing is bound to the cursor's current row for each
                            // kept showing, so every list entry has its own object.
                            miniguideShowing.bind(currentShowingsCursor);
                            _loadedMovies.add(miniguideShowing.getShowingRefrence());
                            moviesCount++;
                        }
                    } else if (categories != null && categories.toLowerCase().contains("children")) {
                        updateEpgRefreshTime(endTimeInterval);
                        if (kidsCount < MAX_ITEMS_PER_TAB) {
                            MiniGuideShowing miniguideShowing = new MiniGuideShowing();
                            miniguideShowing.bind(currentShowingsCursor);
                            _loadedKids.add(miniguideShowing.getShowingRefrence());
                            kidsCount++;
                        }
                    }
                }

                // Closed after the loop has read every row; the sorting below works only on the
                // collected lists.
                currentShowingsCursor.close();

                if (_loadedMovies != null) {
                    _loadedMovies = sortByChannelLeastToGreatest(_loadedMovies);
                }

                if (_loadedKids != null) {
                    _loadedKids = sortByChannelLeastToGreatest(_loadedKids);
                }

            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Replaces the lists that onPreExecute cleared. If the cursor was null, these are the
            // task's empty lists and both rows show "no items".
            _movies = _loadedMovies;
            _kids = _loadedKids;
            populateEpgSections();
            _dashboardEpgContentRequestTask = null;
        }

        // Sorts the lists from least channel number to greatest channel number.
        private ArrayList<IShowing> sortByChannelLeastToGreatest(List<IShowing> _showings) {
            ArrayList<IShowing> aux = new ArrayList<IShowing>();
            aux.addAll(_showings);
            Collections.sort(aux, new Comparator<IShowing>() {
                public int compare(IShowing showing1, IShowing showing2) {
                    int majorChannelNumberShowing1 = showing1.getStation().getMajorChannelNumber();
                    int majorChannelNumberShowing2 = showing2.getStation().getMajorChannelNumber();
                    return majorChannelNumberShowing1 > majorChannelNumberShowing2 ? +1 : majorChannelNumberShowing1 < majorChannelNumberShowing2 ? -1 : 0;
                }
            });
            return aux;
        }

        /**
         * Keeps the earliest end time seen. Starting from 0, end times 5000, 3000 and 4000 store
         * 5000, then 3000, then leave 3000. The value is read from and written to preferences for
         * each matching row.
         */
        private void updateEpgRefreshTime(long showingEndTimeInterval) {
            long timeToRefreshSetting = MoxiSharedPreferences.getInstance().getLong(TIME_TO_REFRESH_EPG_DASHBOARD_ITEMS, 0);
            if (timeToRefreshSetting == 0 || (showingEndTimeInterval < timeToRefreshSetting)) {
                MoxiSharedPreferences.getInstance().putLong(TIME_TO_REFRESH_EPG_DASHBOARD_ITEMS, showingEndTimeInterval);
            }
        }
    }
}
