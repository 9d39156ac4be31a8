/*
 * Lists showings from a database query and loads them off the UI thread. newInstance packs the
 * search settings into the argument bundle, and onCreate copies them into fields. onCreateView
 * builds the list, adapter and refresher, then starts fetchData with the query info taken from the
 * arguments. LoadShowingsAsync runs that query in the background; on the UI thread it switches
 * between the list and the no-matches text and hands the cursor to the adapter through
 * setShowings. A parental-controls change rebuilds the query from the stored fields and fetches
 * again, while DVR and logo updates only redraw cells.
 */
package com.brivivik.whs.views.overlays;

import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.brivivik.whs.R;
import com.brivivik.whs.model.guide.epg.model.IShowing;
import com.brivivik.whs.model.guide.epg.model.Showing;
import com.brivivik.whs.util.NamedFormatter;
import com.brivivik.whs.util.db.ISQLiteManager;
import com.brivivik.whs.util.db.QueryEscapeUtil;
import com.brivivik.whs.util.db.SQLiteManagerFactory;
import com.brivivik.whs.util.db.ShowingFilter;
import com.brivivik.whs.util.db.query.SearchQuery;
import com.brivivik.whs.util.parentalcontrols.ParentalControls;
import com.brivivik.whs.util.usage.ITrackableView;
import com.brivivik.whs.views.overlays.adapters.SeriesShowingsCursorAdapter;
import com.brivivik.whs.views.utils.ListViewRefresher;
import com.brivivik.whs.views.utils.showings.ShowingsQueryInfo;

import java.util.HashMap;
import java.util.Map;

/**
 * Displays showings based on the query passed in the arguments.
 */
@SuppressWarnings("rawtypes")
public class ShowingsOverlay extends ShowingsBaseOverlay implements ITrackableView {
    private static final String TAG = ShowingsOverlay.class.getSimpleName();

    private static final String BUNDLE_KEY_QUERY = TAG + ".query";
    private static final String BUNDLE_KEY_TITLE = TAG + ".title";
    private static final String BUNDLE_KEY_SEARCH_VALUE_BY = TAG + ".search_value_by";
    private static final String BUNDLE_KEY_GROUP_ID = TAG + ".group_id";
    
    private static final String BUNDLE_KEY_PERSISTENT_SHOW_ONLY_FAVS = "key_persistent_favs_toggle";
    private static final String BUNDLE_KEY_PERSISTENT_SHOW_ONLY_HD = "key_persistent_hd_toggle";
    private static final String BUNDLE_KEY_PERSISTENT_SHOW_ONLY_STREAMABLE = "key_persistent_streamable_toggle";

    private static final String BUNDLE_KEY_SEARCH_TYPE = "key_search_type";
    private static final String KEY_SHOWING_FILTER = TAG + ".showingFilter";
    private static final String BUNDLE_KEY_SORT_ASC_BOOL = "key_sort_asc";
    private static final String BUNDLE_KEY_SORT_TITLE_BOOL = "key_sort_title";
    private static final String BUNDLE_KEY_SEARCH_LIMIT = "key_search_limit";

    /**
     * Cursor currently bound to the adapter; it is null until the first load finishes.
     */
    private Cursor _showings;

    private String _title;
    /**
     * Holds the ordinal of SearchQuery.SearchValueBy, which buildQuery converts back through
     * getSearchValueByInt.
     */
    private int _searchValueBy;
    private boolean _showOnlyFavs;
    private boolean _showOnlyHD;
    private boolean _showOnlyStreamable;
    private boolean _sortAscending;
    private boolean _sortByTitle;
    /**
     * Goes into the query text as limit_value; it stays 0 when the argument is absent.
     */
    private long _limit;
    private SearchQuery.SearchSource _searchType;
    private ShowingFilter _showingfilter;
    private String _groupId;

    private ListViewRefresher _listViewRefresher;
    /**
     * Starts as the parcel passed in the arguments and is replaced by buildQuery after a
     * parental-controls change; both the first load and every refresher reload run whatever it
     * holds at the time.
     */
    private ShowingsQueryInfo _queryInfo;
    /**
     * At most one load runs at a time, because fetchData cancels the previous task before it
     * starts a new one.
     */
    private LoadShowingsAsync _loadShowingsTask;
    private LinearLayout _loadingProgressBar;
    private TextView _noMatchesTextView;

    public static ShowingsOverlay newInstance(String titleToSearch, SearchQuery.SearchValueBy searchValueBy, 
            boolean showOnlyFavs, boolean showOnlyHD, boolean showOnlyStreamable, SearchQuery.SearchSource searchType, ShowingFilter showingFilter,
            boolean sortAsc, boolean sortByTitle, long limit, ShowingsQueryInfo sqi, String groupId) {
        ShowingsOverlay frag = new ShowingsOverlay();

        // Pass the parameter in the Fragment's bundle.
        Bundle arguments = new Bundle();
        arguments.putString(ShowingsOverlay.BUNDLE_KEY_TITLE, titleToSearch);
        // Enums are stored as ordinals and onCreate maps them back with values()[...], so
        // reordering the enum constants changes what saved arguments mean.
        arguments.putInt(ShowingsOverlay.BUNDLE_KEY_SEARCH_VALUE_BY, searchValueBy.ordinal());
        arguments.putBoolean(BUNDLE_KEY_PERSISTENT_SHOW_ONLY_FAVS, showOnlyFavs);
        arguments.putBoolean(BUNDLE_KEY_PERSISTENT_SHOW_ONLY_HD, showOnlyHD);
        arguments.putBoolean(BUNDLE_KEY_PERSISTENT_SHOW_ONLY_STREAMABLE, showOnlyStreamable);
        arguments.putString(BUNDLE_KEY_GROUP_ID, groupId);
        // This prebuilt query is what runs first; the other arguments only feed buildQuery.
        arguments.putParcelable(ShowingsOverlay.BUNDLE_KEY_QUERY, sqi);
        arguments.putInt(BUNDLE_KEY_SEARCH_TYPE, searchType.ordinal());
        arguments.putParcelable(ShowingsOverlay.KEY_SHOWING_FILTER, showingFilter);
        arguments.putBoolean(BUNDLE_KEY_SORT_ASC_BOOL, sortAsc);
        arguments.putBoolean(BUNDLE_KEY_SORT_TITLE_BOOL, sortByTitle);
        arguments.putLong(BUNDLE_KEY_SEARCH_LIMIT, limit);
        frag.setArguments(arguments);

        return frag;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Keeps the adapter built in onCreateView from starting with a stale cursor.
        _showings = null;

        Bundle arguments = getArguments();
        // Each field is read only when its key is present; otherwise it keeps its Java default
        // (null, 0 or false).
        if (arguments != null) {
            if (arguments.containsKey(BUNDLE_KEY_TITLE)) {
                _title = arguments.getString(BUNDLE_KEY_TITLE);
            }

            if (arguments.containsKey(BUNDLE_KEY_SEARCH_VALUE_BY)) {
                _searchValueBy = arguments.getInt(BUNDLE_KEY_SEARCH_VALUE_BY);
            }

            if (arguments.containsKey(BUNDLE_KEY_PERSISTENT_SHOW_ONLY_FAVS)) {
                _showOnlyFavs = arguments.getBoolean(BUNDLE_KEY_PERSISTENT_SHOW_ONLY_FAVS);
            }

            if (arguments.containsKey(BUNDLE_KEY_PERSISTENT_SHOW_ONLY_HD)) {
                _showOnlyHD = arguments.getBoolean(BUNDLE_KEY_PERSISTENT_SHOW_ONLY_HD);
            }

            if (arguments.containsKey(BUNDLE_KEY_PERSISTENT_SHOW_ONLY_STREAMABLE)) {
                _showOnlyStreamable = arguments.getBoolean(BUNDLE_KEY_PERSISTENT_SHOW_ONLY_STREAMABLE);
            }

            if (arguments.containsKey(BUNDLE_KEY_SORT_ASC_BOOL)) {
                _sortAscending = arguments.getBoolean(BUNDLE_KEY_SORT_ASC_BOOL);
            }

            if (arguments.containsKey(BUNDLE_KEY_SORT_TITLE_BOOL)) {
                _sortByTitle = arguments.getBoolean(BUNDLE_KEY_SORT_TITLE_BOOL);
            }

            if (arguments.containsKey(BUNDLE_KEY_SEARCH_TYPE)) {
                // An ordinal outside the enum's range would throw ArrayIndexOutOfBoundsException
                // here.
                _searchType = SearchQuery.SearchSource.values()[arguments.getInt(BUNDLE_KEY_SEARCH_TYPE)];
            }

            if (arguments.containsKey(ShowingsOverlay.KEY_SHOWING_FILTER)) {
                _showingfilter = arguments.getParcelable(ShowingsOverlay.KEY_SHOWING_FILTER);
            }

            if (arguments.containsKey(BUNDLE_KEY_SEARCH_LIMIT)) {
                _limit = arguments.getLong(BUNDLE_KEY_SEARCH_LIMIT);
            }

            if (arguments.containsKey(ShowingsOverlay.BUNDLE_KEY_QUERY)) {
                _queryInfo = arguments.getParcelable(ShowingsOverlay.BUNDLE_KEY_QUERY);
            }

            if (arguments.containsKey(BUNDLE_KEY_GROUP_ID)) {
                _groupId = arguments.getString(BUNDLE_KEY_GROUP_ID);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View curView = super.onCreateView(inflater, container, savedInstanceState);

        _loadingProgressBar = (LinearLayout) curView.findViewById(R.id.progress);
        // Starting state while loading: progress shown, no-match text hidden, list hidden until
        // the task reports.
        _loadingProgressBar.setVisibility(View.VISIBLE);

        _noMatchesTextView = (TextView) curView.findViewById(R.id.series_overview_no_result);
        _noMatchesTextView.setVisibility(View.GONE);

        ListView showingsList = (ListView) curView.findViewById(R.id.fragment_series_showings_lv);

        // Hook the list view into the fragment
        setShowingsList(showingsList);

        // _showings is still null here, so the adapter starts empty and setShowings swaps the real
        // cursor in later.
        SeriesShowingsCursorAdapter showingsListAdapter = new SeriesShowingsCursorAdapter(getActivity(), _showings);

        //Hook the adapter into the listview and hook up the listener
        setShowingsListAdapter(showingsListAdapter);
        showingsList.setAdapter(showingsListAdapter);
        setOnItemClickable();
        showingsList.setVisibility(View.GONE);
        setOnStationLogoClickable();

        // A reload from the refresher reruns the current _queryInfo through the same
        // cancel-then-start path.
        _listViewRefresher = new ListViewRefresher(showingsList);
        _listViewRefresher.setReloadDataRunnable(new Runnable() {
            @Override
            public void run() {
                fetchData(_queryInfo);
            }
        });

        _noMatchesTextView.setVisibility(View.GONE);
        showingsList.setVisibility(View.GONE);
        _loadingProgressBar.setVisibility(View.VISIBLE);

        fetchData(_queryInfo);

        return curView;
    }

    @Override
    public int getLayout() {
        return R.layout.fragment_series_overview;
    }

    private void fetchData(ShowingsQueryInfo queryInfo) {
        // Cancelling with interruption keeps an older result from replacing a newer one; the
        // cancelled task's cursor goes to onCancelled instead of onPostExecute.
        if (_loadShowingsTask != null) {
            _loadShowingsTask.cancel(true);
        }
        _loadShowingsTask = new LoadShowingsAsync();
        _loadShowingsTask.execute(queryInfo);
    }

    private void setShowings(Cursor showings) {
        // If the parental controls are active then don't show a title.
        ParentalControls.EPCLockType lockType = getLockTypeForShowings(showings);
        if (lockType != ParentalControls.EPCLockType.PCLOCK_UNLOCKED) {
            setTitle("");
        }

        _showings = showings;
        getShowingsListAdapter().changeCursor(_showings);
    }

    /**
     * Walks rows from the cursor's current position and returns the first lock type that is not
     * PCLOCK_UNLOCKED, or PCLOCK_UNLOCKED if none is found. For example, with rows unlocked,
     * locked, unlocked it stops at the second row. Both exits call moveToFirst so the adapter does
     * not receive a cursor parked at the end.
     */
    private ParentalControls.EPCLockType getLockTypeForShowings(Cursor showings) {
        ParentalControls.EPCLockType lockType = ParentalControls.EPCLockType.PCLOCK_UNLOCKED;
        // A single Showing is rebound to each row instead of being allocated once per row.
        IShowing showing = new Showing();
        while (showings.moveToNext()) {
            showing.bind(showings);
            lockType = showing.getLockType();

            if (lockType != ParentalControls.EPCLockType.PCLOCK_UNLOCKED) {
                showings.moveToFirst();
                return lockType;
            }
        }
        showings.moveToFirst();
        return lockType;
    }

    @Override
    public void heedDVRUpdate() {
        // Passing false redraws the visible cells from the current cursor without running the
        // query again.
        _listViewRefresher.refreshCells(false);
    }

    @Override
    public void heedLogosUpdate(String station) {
        _listViewRefresher.refreshCells(false);
    }

    @Override
    public void heedParentalControlsStatus() {
        // since the controls have changed, reset the original query
        _queryInfo = buildQuery();
        fetchData(_queryInfo);
    }

    private ShowingsQueryInfo buildQuery() {
        // Build the query; the final/actual query is run with named string formatting.
        String sTitle;
        // A null title becomes "", so the LIKE pattern below is "%%", which matches every non-null
        // value.
        if (_title == null) {
            sTitle = "";
        } else {
            sTitle = _title;
        }

        String sSelect;
        String asc_desc;
        // The same ASC/DESC text goes both into SearchQuery.buildQuery and into the parameter map.
        if (_sortAscending)
            asc_desc = "ASC";
        else
            asc_desc = "DESC";

        sSelect = SearchQuery.buildQuery(sTitle, SearchQuery.getSearchValueByInt(_searchValueBy), _searchType,
                _showOnlyFavs, _showOnlyHD, _showOnlyStreamable, false, _sortByTitle, asc_desc, _showingfilter);

        // Build the parameter map
        Map<String, String> parameters = new HashMap<String, String>();
        // Integer division truncates to whole seconds, for example 1,000,500 ms becomes "1000".
        parameters.put("date_now", String.valueOf(System.currentTimeMillis() / 1000L));
        parameters.put("asc_desc", asc_desc);
        parameters.put("limit_value", String.valueOf(_limit));

        // Finally run it through NamedFormatter.
        String query = NamedFormatter.format(sSelect, parameters);
        // LIKE wildcards in the title are escaped before it is wrapped in %, so the title matches
        // as a literal substring. The order of these two values must follow the order of the ?
        // placeholders in the SQL built above; _groupId may be null.
        final String[] params = {"%" + QueryEscapeUtil.escapeLIKE(sTitle) + "%", _groupId};
        return new ShowingsQueryInfo(ISQLiteManager.DatabaseSelector.DatabaseAll, query, params);
    }

    /**
     * Shown when the result has rows: progress and no-match text hidden, list visible.
     */
    private void hideNoMatches() {
        _loadingProgressBar.setVisibility(View.GONE);
        _noMatchesTextView.setVisibility(View.GONE);
        getShowingsList().setVisibility(View.VISIBLE);
    }

    /**
     * Shown when the result is empty: the list is hidden in favour of the no-match text.
     */
    private void showNoMatches() {
        _loadingProgressBar.setVisibility(View.GONE);
        _noMatchesTextView.setVisibility(View.VISIBLE);
        getShowingsList().setVisibility(View.GONE);
    }

    private class LoadShowingsAsync extends AsyncTask<Object, Void, Cursor> {
        @Override
        protected Cursor doInBackground(Object... params) {
            // Only the first argument is used; fetchData always passes exactly one.
            ShowingsQueryInfo queryInfo = (ShowingsQueryInfo) params[0];

            Cursor cursor = SQLiteManagerFactory
                    .getSQLiteManager()
                    .query(queryInfo._dbType, queryInfo._query, null, queryInfo._params, null);
            if (cursor != null) {
                // On a SQLite cursor getCount fills the first window, so the query work happens
                // here rather than on the UI thread in onPostExecute.
                cursor.getCount();
            }
            return cursor;
        }

        @Override
        protected void onPostExecute(Cursor result) {
            // A null cursor changes nothing, so the progress bar stays visible.
            if (result != null) {
                if (result.getCount() > 0) {
                    hideNoMatches();
                } else {
                    showNoMatches();
                }
                // Runs for empty results too, so the adapter is cleared rather than left showing
                // old rows.
                setShowings(result);
            }
        }

        @Override
        protected void onCancelled(Cursor result) {
            // A cancelled task's cursor is never handed to the adapter, so close it here.
            if (result != null) {
                result.close();
            }
        }
    }

    /*
     * (non-Javadoc)
     * @see com.brivivik.whs.util.usage.ITrackableView#getTrackerIdentity()
     */
    @Override
    public String getTrackerIdentity() {
        return "showings.overlay";
    }

    @Override
    public String getTitle() {
        // The search title from the arguments, or null if it was not supplied; setShowings does
        // not change it.
        return _title;
    }
}
