/*
 * Runs a showings search over the local database through LoaderManager and shows the results in a
 * grouped SearchView. The loader with id -1 builds one group query from the search text, the
 * search mode, the ShowingFilter, the favourites/HD/streaming toggles and the sort settings, and
 * hands its cursor to either the group adapter or the cast-and-crew adapter. Loaders with ids of
 * zero or more each load one group's rows through getChildrenQuery. Searches start in
 * onActivityCreated and in performSearch, which is called from SearchView callbacks, the overlays
 * and app broadcasts; the queries read the fragment's shared fields on the loader thread. Settings
 * are read from shared preferences in onCreate and written back in onDestroy, which also passes
 * them to both adapters.
 */
package com.brivivik.whs.views.tabs;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.LoaderManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.Loader;
import android.content.res.Configuration;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.brivivik.whs.R;
import com.brivivik.whs.app.AlertHandler;
import com.brivivik.whs.app.BaseApplication;
import com.brivivik.whs.app.BaseFragment;
import com.brivivik.whs.app.IMoxiSharedPreferences;
import com.brivivik.whs.app.MoxiDefaults;
import com.brivivik.whs.app.MoxiSharedPreferences;
import com.brivivik.whs.util.ColorImageHelper;
import com.brivivik.whs.util.NamedFormatter;
import com.brivivik.whs.util.db.ColumnHelper;
import com.brivivik.whs.util.db.ISQLiteManager;
import com.brivivik.whs.util.db.QueryEscapeUtil;
import com.brivivik.whs.util.db.SQLiteManagerFactory;
import com.brivivik.whs.util.db.ShowingFilter;
import com.brivivik.whs.util.db.query.SearchQuery;
import com.brivivik.whs.util.logging.LogManager;
import com.brivivik.whs.util.usage.UsageTracker;
import com.brivivik.whs.views.overlays.FilterOptionsOverlay;
import com.brivivik.whs.views.overlays.SearchOptionsOverlay;
import com.brivivik.whs.views.tabs.adapters.CastCrewAdapter;
import com.brivivik.whs.views.tabs.adapters.ParentalControlCursorWrapper;
import com.brivivik.whs.views.tabs.adapters.SearchGroupAdapter;
import com.brivivik.whs.views.utils.IGroupedShowingsLoader;
import com.brivivik.whs.views.utils.showings.ShowingsQueryInfo;
import com.brivivik.whs.widgets.OptionsHeaderToggle;
import com.brivivik.whs.widgets.SearchView;

import java.util.HashMap;
import java.util.Map;

/**
 * Serves as the loader callbacks for both the group cursor and the per-group child cursors, and as
 * the listener for the filter, sort and station overlays. The fields below are shared:
 * loadInBackground reads them on the loader's background thread when it builds queries.
 */
public class SearchTab extends BaseFragment implements LoaderManager.LoaderCallbacks<Cursor>, FilterOptionsOverlay.FilterOptionsListener, FilterOptionsOverlay.SortOptionsListener, FilterOptionsOverlay.StationOptionsListener, IGroupedShowingsLoader {

	private static final String TAG = SearchTab.class.getSimpleName();
	/**
	 * Bundle key for the ShowingFilter parcelable that saveParamsToGroupAdapter hands to both
	 * adapters.
	 */
	private static final String KEY_SHOWING_FILTER = TAG + ".showingFilter";

    /**
     * Shared-preference keys, one for each ShowingFilter field. saveInstanceState writes them and
     * readInstanceState reads them back.
     */
    public static final String KEY_SHOWING_FILTER_SOURCE = TAG + ".showingFilter.source";
	public static final String KEY_SHOWING_FILTER_GENRE = TAG + ".showingFilter.genre";
	public static final String KEY_SHOWING_FILTER_TV_RATING = TAG + ".showingFilter.tvrating";
	public static final String KEY_SHOWING_FILTER_MPAA_RATING = TAG + ".showingFilter.mpaarating";
	public static final String KEY_SHOWING_FILTER_STAR_RATING = TAG + ".showingFilter.starrating";
	/**
	 * Toggle keys that every save writes. They are read back only on phones.
	 */
	private static final String BUNDLE_KEY_MENU_SHOW_ONLY_HD = "key_menu_hd";
	private static final String BUNDLE_KEY_MENU_SHOW_ONLY_FAVS = "key_menu_favs";
	private static final String BUNDLE_KEY_MENU_SHOW_ONLY_STREAMABLE = "key_menu_streamable";
	/**
	 * Toggle keys that only onShowOptionsFilter writes. They are read back only on devices that
	 * are not phones.
	 */
	private static final String BUNDLE_KEY_PERSISTENT_SHOW_ONLY_HD = "key_persistent_hd_toggle";
	private static final String BUNDLE_KEY_PERSISTENT_SHOW_ONLY_FAVS = "key_persistent_favs_toggle";
	private static final String BUNDLE_KEY_PERSISTENT_SHOW_ONLY_STREAMABLE = "key_persistent_streamable_toggle";
	private static final String BUNDLE_KEY_SEARCH_VALUE = "key_search_value";
	private static final String BUNDLE_KEY_SEARCH_LIMIT = "key_search_limit";
	private static final String BUNDLE_KEY_SORT_ASC_BOOL = "key_sort_asc";
	private static final String BUNDLE_KEY_SORT_TITLE_BOOL = "key_sort_title";
	private static final String BUNDLE_KEY_SEARCH_VALUE_BY = "key_search_value_by";

    /**
     * A negative id marks the group loader. onCreateLoader, onLoadFinished and onLoaderReset treat
     * any id of zero or more as a child loader for the group at that position in _groupAdapter.
     */
    private static final int LOADER_ID = -1;
    /**
     * Loader argument. When it is true, onCreateLoader starts the search view's progress
     * indicator.
     */
    private static final String LOADER_BUNDLE_KEY_FOREGROUND = "loader_key_foreground";

    private boolean _showOnlyHD = false;
    private boolean _showOnlyFavs = false;
    private boolean _showOnlyStreaming;
	private boolean _sortByTitle;
    /**
     * Holds the ordinal of SearchQuery.SearchValueBy. Each query converts it back with
     * SearchQuery.getSearchValueByInt.
     */
    private int _searchValueBy = SearchQuery.SearchValueBy.TITLE.ordinal();
    private boolean _sortAsc;
    /**
     * Upper bound on results. It is passed to the query as limit_value and also caps the summed
     * group totals. onCreate replaces this initial value from resources and then from preferences.
     */
    private long _limit = 5000L;
    private String _searchValue;

    private BroadcastReceiver _receiver;
    private Handler _handler;

    private View _phoneSearchView;
    private SearchView _searchView;
    private SearchGroupAdapter _groupAdapter;
    private CastCrewAdapter _castAndCrewAdapter;
    private MenuItem _optionsItem;
	private OptionsHeaderToggle _optionToggle;

    /**
     * Mutable filter shared with the overlays and the query builders. onFilter and
     * readInstanceState update it in place instead of replacing it.
     */
    private ShowingFilter _showingFilter;

    private SearchChangeListener _changeListener;

    /**
     * Last expanded group position, remembered for each search source, where -1 means none.
     * SearchChangeListener.searchSource sets these and expandGroup reads them after each group
     * load.
     */
    private int _expandedGroupAllPos = -1;
    private int _expandedGroupTvPos = -1;
    private int _expandedGroupMoviesPos = -1;
    private int _expandedGroupRecordingsPos = -1;
	
	@Override
	public void onCreate(Bundle bundle) {
		Log.i(TAG, "onCreate");
		super.onCreate(bundle);
		// Defaults are set first, so readInstanceState only overrides the values that preferences
		// hold.
		_showOnlyHD = false;
		_showOnlyFavs = false;
		_sortByTitle = true;
		_showOnlyStreaming = false;
        _searchValueBy = SearchQuery.SearchValueBy.TITLE.ordinal();
		_sortAsc = true;
		_limit = getResources().getInteger(R.integer.search_limit_results);
        _showingFilter = new ShowingFilter();

        // Must run after _showingFilter is created, because it writes the stored filter fields
        // into that object.
        readInstanceState();

		setHasOptionsMenu(true);

        // Both adapters get this fragment as their loader source, and the group adapter starts out
        // with the restored sort settings.
        _groupAdapter = new SearchGroupAdapter(getActivity(), this);
        _groupAdapter.setSortByTitle(_sortByTitle);
        _groupAdapter.setSortOrder(_sortAsc);
        _castAndCrewAdapter = new CastCrewAdapter(getActivity(), this);

        _changeListener = new SearchChangeListener();

        _receiver = new BroadcastReceiver() {

			// Runs for each registered data-change broadcast. The null check ignores broadcasts
			// that arrive after onDestroy has cleared _receiver.
			public void onReceive(Context context, Intent intent) {

				if (_receiver != null) {
					Log.i(TAG, "onReceive: " + intent.getAction());
					// When the app enters the background, the hosting activity is finished. Every
					// other registered action re-runs the search in the background, forced so a
					// fresh loader queries again, without clearing the results on screen.
					if ("enter.background".equals(intent.getAction())) {
						getActivity().finish();
					} else {
                        performSearch(true, true, false);
                    }
                }

			}

		};

		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("epg_load_complete");
		intentFilter.addAction("dvr_update");
		intentFilter.addAction("moxi_lineup_update");
		intentFilter.addAction("parental_controls_status");
		intentFilter.addAction("channel_attribute_changed");
		intentFilter.addAction("enter.background");

		// Registered here and unregistered in onDestroy, so the receiver lives as long as the
		// fragment, not just its view.
		BaseApplication.registerNotificationReceiver(_receiver, intentFilter);

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle bundle) {
		Log.i(TAG, "onCreateView");
		super.onCreateView(inflater, container, bundle);
		View curView = inflater.inflate(R.layout.fragment_search, container, false);

        // Discards the search text and mode that readInstanceState restored, so each new view
        // starts with an empty title search.
        _searchValue = "";
        _searchValueBy = SearchQuery.SearchValueBy.TITLE.ordinal();

        // Below API 11 the search view is wired up directly. From API 11 on, a custom action bar
        // view is inflated first and passed to the search view as alternate text input.
        if (Build.VERSION.SDK_INT < 11) {
            setupSearchView(curView);
		} else {
            setupCustomSearchView(curView);
        }

        return curView;
	}

	@Override
	public void onDestroyView() {
		Log.i(TAG, "onDestroyView");
        super.onDestroyView();
        // Detaches the listener so the discarded view can no longer call back into this fragment.
        if (_searchView != null) {
            _searchView.setChangeListener(null);
        }
        _searchView = null;
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		Log.i(TAG, "onSaveInstanceState");
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onDestroy() {
		Log.i(TAG, "onDestroy");
		super.onDestroy();
		// Clearing _receiver also stops any late onReceive call and the posted expandGroup
		// runnable from acting.
		if (_receiver != null) {
			BaseApplication.unregisterNotificationReceiver(_receiver);
            _receiver = null;
		}

        // reset() runs before saveInstanceState, so the filter fields written to preferences are
        // those of the reset filter. The text, sort and toggles are saved with their current
        // values.
        _showingFilter.reset();

        saveInstanceState();
    }

	@Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.actions_search, menu);

        // help is only shown when a help URL is configured
        MenuItem item = menu.findItem(R.id.help);
        if (item != null) {
            item.setVisible(AlertHandler.getHelpUrl() != null && !AlertHandler.getHelpUrl().isEmpty());
        }

        // Kept so that onConfigurationChanged can rebuild the toggle action view for it.
        _optionsItem = menu.findItem(R.id.options);
		if (_optionsItem != null) {
			setupOptionsItem(_optionsItem);
			updateMenuItemViews(_optionsItem);
		}
	}

    private void setupOptionsItem(MenuItem item) {
        // Below API 16 the options item shows a checkable toggle instead of the plain icon. On
        // newer platforms _optionToggle stays null, and only the icon colour shows the state.
        if (Build.VERSION.SDK_INT < 16) {
            item.setActionView(R.layout.options_toggle);
            View layout = item.getActionView();
            OptionsHeaderToggle toggle = (OptionsHeaderToggle) layout.findViewById(R.id.id_options_toggle);
            _optionToggle = toggle;

            boolean optionsState = getOptionsState();

            toggle.setChecked(optionsState);

            // The menu item is carried in the view's tag, so a click goes through
            // onOptionsItemSelected just like a normal menu selection.
            toggle.setTag(item);
            toggle.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    MenuItem item = (MenuItem)v.getTag();
                    onOptionsItemSelected(item);
                }
            });
        }
    }

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		Log.d(TAG, "onPrepareOptionsMenu");
		// Refreshes every item each time the menu is prepared, for example after
		// invalidateOptionsMenu from a filter change, so the icon colour and toggle match
		// getOptionsState.
		for (int index = 0; index < menu.size(); index++) {
            MenuItem item = menu.getItem(index);
            updateMenuItemViews(item);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Log.d(TAG, "onPrepareOptionsMenu");
        boolean handled = false;
        if (item.getItemId() == R.id.options) {
			// Opens the options overlay seeded with the current filter and toggles, with this
			// fragment set as its target fragment.
			SearchOptionsOverlay fragment = SearchOptionsOverlay.newInstance(_showingFilter, _searchView, _showOnlyHD, _showOnlyFavs, _showOnlyStreaming);
			fragment.setTargetFragment(this, 0);
			addOptionsFragment(fragment);
            updateMenuItemViews(item);
            handled = true;
        } else {
			handled = super.onOptionsItemSelected(item);
		}
		return handled;
	}

    /**
     * Pushes the fragment's current text, mode and sort into the search view, then attaches
     * SearchChangeListener so later edits flow back into the fields.
     */
    private void setupSearchView(View parent) {
        _searchView = (SearchView) parent.findViewById(R.id.search_view);
        // Only set on the API 11+ path, where setupCustomSearchView inflates it before calling
        // this method.
        if (_phoneSearchView != null) {
            _searchView.setAlternateSearchText(_phoneSearchView);
        }
        _searchView.setAdapter(_groupAdapter);
        _searchView.setSearchValue(_searchValue);
        _searchView.setSort(_sortByTitle, _sortAsc);
        _searchView.setSearchValueBy(SearchQuery.getSearchValueByInt(_searchValueBy));
        _searchView.setChangeListener(_changeListener);
    }

    @SuppressLint("InflateParams")
    private void setupCustomSearchView(View curView) {

        // Inflated without a parent because it becomes the action bar's custom view, not part of
        // this fragment's layout.
        _phoneSearchView = LayoutInflater.from(getActivity().getApplicationContext()).inflate(R.layout.search_text,
                null);

        getActivity().getActionBar().show();
        ActionBar.LayoutParams params = new ActionBar.LayoutParams(Gravity.CENTER);
        getActivity().getActionBar().setCustomView(_phoneSearchView, params);
        getActivity().getActionBar().setDisplayShowCustomEnabled(true);
        getActivity().getActionBar().setDisplayShowHomeEnabled(false);
        getActivity().getActionBar().setDisplayShowTitleEnabled(true);
        getActivity().getActionBar().setTitle(getResources().getString(R.string.showing_overlay_back_button));

        setupSearchView(curView);
    }

    @Override
    public ShowingsQueryInfo getChildrenQuery(String groupId) {
        // A null search text becomes "", which gives the pattern "%%". LIKE matches that against
        // any non-null value.
        String searchValue = _searchValue == null ? "" : _searchValue;
        String ascDesc = _sortAsc ? "ASC" : "DESC";
        String select = SearchQuery.buildQuery(searchValue,
                SearchQuery.getSearchValueByInt(_searchValueBy), _showingFilter.getSource(), _showOnlyFavs,
                _showOnlyHD, _showOnlyStreaming, false, _sortByTitle, ascDesc, _showingFilter);

        Map<String, String> parameters = new HashMap<String, String>();
        // date_now is the current time in whole seconds, so 123456789 ms gives "123456".
        parameters.put("date_now", String.valueOf(System.currentTimeMillis()/1000));
        parameters.put("asc_desc", ascDesc);
        parameters.put("limit_value", String.valueOf(_limit));

        String query = NamedFormatter.format(select, parameters);

        String[] params = new String[] {
                "%" + QueryEscapeUtil.escapeLIKE(searchValue) + "%",
                groupId
        };

        return new ShowingsQueryInfo(ISQLiteManager.DatabaseSelector.DatabaseAll,query,params);
    }

    @Override
	public Loader<Cursor> onCreateLoader(final int id, Bundle args) {
        if (LogManager.isDebug()) {
            Log.d(TAG, "onCreateLoader " + id);
        }

		CursorLoader cl = null;

        // For a child loader the id is a group position. It is mapped to its group id when the
        // loader is created, not when the load runs.
        if (id >= 0) {
            final int actId = id;
            final String groupId = _groupAdapter.getSearchGroupId(actId);
            cl = new CursorLoader(getActivity()) {

				public Cursor loadInBackground() {
                    if (LogManager.isDebug()) {
                        Log.d(TAG, "loadInBackground child: " + groupId);
                    }

					ShowingsQueryInfo sqi = getChildrenQuery(groupId);

					Cursor cursor = SQLiteManagerFactory.getSQLiteManager().query(sqi._dbType,sqi._query,
							null, sqi._params, null);
                    // The cursor is wrapped in ParentalControlCursorWrapper for every source
                    // except RECORDINGS.
                    if (cursor != null &&  _showingFilter.getSource() != SearchQuery.SearchSource.RECORDINGS) {
                        cursor = new ParentalControlCursorWrapper(cursor);
                    }
                    return cursor;
				}
			};
		} else {
            // Progress starts only for foreground requests. Background refreshes triggered by
            // broadcasts update without it.
            if (_searchView != null && args != null) {
                if (args.getBoolean(LOADER_BUNDLE_KEY_FOREGROUND)) {
                    _searchView.progressStart(true);
                }
            }

			cl = new CursorLoader(getActivity()) {

				@Override
				public Cursor loadInBackground() {
                    try {
                        if (LogManager.isDebug()) {
                            Log.d(TAG, "loadInBackground group");
                        }

                        // Empty text is searched only while a filter or toggle is active.
                        // Otherwise null or empty text yields a null cursor, which onLoadFinished
                        // reports as zero results.
                        boolean forceSearch = false;
                        String searchValue = _searchValue;
                        if (_showingFilter.hasFilter() || _showOnlyFavs || _showOnlyHD || _showOnlyStreaming) {
                            // in this case, assume they want search results even without a search value
                            forceSearch = true;
                            searchValue = searchValue == null ? "" : searchValue;
                        }

                        Cursor cursor = null;
                        if (forceSearch || (searchValue != null && searchValue.length() > 0)) {
                            String ascDesc = _sortAsc ? "ASC" : "DESC";
                            String select = SearchQuery.buildQuery(searchValue,
                                    SearchQuery.getSearchValueByInt(_searchValueBy), _showingFilter.getSource(), _showOnlyFavs,
                                    _showOnlyHD, _showOnlyStreaming, true, _sortByTitle, ascDesc, _showingFilter);

                            Map<String, String> parameters = new HashMap<String, String>();
                            parameters.put("date_now", String.valueOf(System.currentTimeMillis()/1000));
                            parameters.put("asc_desc", ascDesc);
                            parameters.put("limit_value", String.valueOf(_limit));

                            String query = NamedFormatter.format(select, parameters);

                            String[] params = null;

                            // With empty text no LIKE argument is bound, and the query runs with
                            // null selection arguments.
                            if (searchValue != null && searchValue.length() > 0) {
                                params = new String[] {
                                        "%" + QueryEscapeUtil.escapeLIKE(searchValue) + "%"
                                };
                            }

                            cursor = SQLiteManagerFactory.getSQLiteManager().query(ISQLiteManager.DatabaseSelector.DatabaseAll,query,
                                    null, params, null);

                            if (cursor != null &&  _showingFilter.getSource() != SearchQuery.SearchSource.RECORDINGS) {
                                cursor = new ParentalControlCursorWrapper(cursor);
                            }
                        }

                        return cursor;
                    } catch (Exception ex) {
                        Log.w(TAG, "Exception in loadInBackground.  Probably loading EPG data.");
                        return null;
                    }
				}
			};
		}
		return cl;
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
        if (LogManager.isDebug()) {
            Log.d(TAG, "onLoaderReset");
        }
        // The loader's cursor is about to become unusable, so the adapter gets null in its place:
        // the child cursor of that group for ids of zero or more, the group cursor otherwise.
        int id = loader.getId();

		if (id >= 0) {
            // A NullPointerException from the adapter is logged and ignored; the next query fills
            // the adapter again.
            try {
                _groupAdapter.setChildrenCursor(id,null);
            } catch (NullPointerException e) {
                Log.w("TAG", "Adapter expired, try again on the next query: " + e.getMessage());
            }
		} else {
			_groupAdapter.setGroupCursor(null);
		}
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        if (LogManager.isDebug()) {
            Log.d(TAG, "onLoadFinished " + (loader != null ? loader.getId() : null));
        }

        int id = loader.getId();

        if (id >= 0) {
            try {
                // Closed cursors are skipped. A null cursor throws NullPointerException at
                // isClosed, and that is only logged.
                if (!data.isClosed()) {
                    if (LogManager.isDebug()) {
                        Log.d(TAG, "onLoadFinished set child cursor: " + id);
                    }
                    _groupAdapter.setChildrenCursor(id, data);
                }
            } catch (NullPointerException e) {
                Log.w("TAG", "failed to finish cursor load", e);
            }
        } else {
            // setAdapter chooses the adapter for the current mode and returns the result count
            // used in the progress summary.
            long total = setAdapter(_searchValueBy, data);

            if (_searchView != null) {
                if (LogManager.isDebug()) {
                    Log.d(TAG, "onLoadFinished group total: " + total);
                }

                // The arguments are: any results, limit reached, cursor present, and the count.
                // For example, with _limit 5000 a capped total of 5000 reports the limit as
                // reached. A null cursor reports false, false, false, 0.
                _searchView.progressEnd(total > 0, total >= _limit, data == null ? false : true, total);
            }

            // want to expand the same entry if its expandable after a search, etc.
            if (getHandler() != null) {
                // Posted to the main looper so the expansion runs after this callback returns and
                // the view has taken the new cursor. The _receiver check skips it once onDestroy
                // has run.
                getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if (_receiver != null) {
                                expandGroup();
                            }
                        } catch (Exception e) {
                            Log.w(TAG, "failed to expand group", e);
                        }
                    }
                });
            }
        }
	}

    /**
     * Created on first use on the application's main looper, then reused for every later post.
     */
    private Handler getHandler() {
        if (_handler == null) {
            _handler = new Handler(BaseApplication.getAppContext().getMainLooper());
        }
        return _handler;
    }

    /**
     * Cast-and-crew searches count the cursor's rows, while other modes sum the per-group _total
     * column through totalResults. In both cases the search view is switched to the matching
     * adapter, so a change of mode between searches also changes the list's adapter.
     */
    private long setAdapter(int searchValueBy,  Cursor data) {
        long totalResults = 0;

        if (searchValueBy == SearchQuery.SearchValueBy.CAST_AND_CREW.ordinal()) {
            _castAndCrewAdapter.setGroupCursor(data);
            _searchView.setAdapter(_castAndCrewAdapter);
            if (data != null) {
                totalResults = data.getCount();
            }
        } else {
            _groupAdapter.setGroupCursor(data);
            _searchView.setAdapter(_groupAdapter);
            totalResults = totalResults(data);
        }

        return totalResults;
    }

    /**
     * Restores the expansion remembered for the filter's current source. The adapter's last
     * expanded group is collapsed first, then the saved position, if there is one, is expanded. A
     * saved -1 leaves every group collapsed.
     */
    private void expandGroup() {
        int groupPos = -1;

        switch (_showingFilter.getSource()) {

            case ALL:
                groupPos = _expandedGroupAllPos;
                break;
            case TV:
                groupPos = _expandedGroupTvPos;
                break;
            case ON_DEMAND:
                groupPos = _expandedGroupMoviesPos;
                break;
            case RECORDINGS:
                groupPos = _expandedGroupRecordingsPos;
                break;
        }

        int lastExpanded = _groupAdapter.getLastExpandedGroupPosition();

        if (lastExpanded >= 0) {
            _searchView.collapseGroup(lastExpanded);
        }
        if (groupPos >= 0) {
            _searchView.expandGroup(groupPos);
        }
    }

	/**
	 * The help icon is always drawn uncoloured. The options icon is coloured, and the pre-API-16
	 * toggle checked, while any filter or toggle is active.
	 */
	private void updateMenuItemViews(MenuItem item) {
		if (item.getItemId() == R.id.help) {
			ColorImageHelper.colorize(item.getIcon(), false);
		} else if (item.getItemId() == R.id.options) {
            boolean optionsState = getOptionsState();
			ColorImageHelper.colorize(item.getIcon(), optionsState);

            if (_optionToggle != null) {
                _optionToggle.setChecked(optionsState);
            }
		}
	}

    /**
     * True when the filter reports hasFilter() or when the favourites, HD or streaming toggle is
     * on. A null filter counts as no filter.
     */
    private boolean getOptionsState() {
        boolean optionsState = false;
        boolean filteringSet = _showingFilter != null && _showingFilter.hasFilter();

        if (filteringSet || _showOnlyFavs || _showOnlyHD || _showOnlyStreaming) {
            optionsState = true;
        }
        return optionsState;
    }


    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        Log.i(TAG, "onConfigurationChanged");
        super.onConfigurationChanged(newConfig);
        // Re-inflates the pre-API-16 toggle action view after a configuration change. On newer
        // platforms setupOptionsItem does nothing.
        if (_optionsItem != null) {
            setupOptionsItem(_optionsItem);
        }
    }

    /**
     * Sums the _total column over all group rows, treating a missing value as 0, and stops once
     * the sum passes _limit. For example, with _limit 5000 and totals of 3000 and then 2500, the
     * sum reaches 5500 at the second row and is cut to 5000.
     */
    private long totalResults(Cursor cursor) {
		
		long total = 0;
		
		if (cursor != null) {
			
			if (cursor.moveToFirst()) {
				
				do {
					total += ColumnHelper.getCursorInteger(cursor, "_total", 0);
					
					// cap the total at the search limit
					if (total > _limit) {
						total = _limit;
						break;
					}
                } while (cursor.moveToNext());

			}
			
			// Rewinds the cursor so the adapter, which already holds it, reads from the first row
			// after the loop has moved it.
			cursor.moveToFirst();	
		}
		
		return total;
	}

    /**
     * This method will initiate a new search.
     *
     * @param forced
     *            will force a query to run (even if the same is being run)
     */
    private void performSearch(boolean background, boolean forced, boolean clear) {

        // When clear is set, the progress display is reset to an empty, zero-result state before
        // the new query is requested.
        if (clear && _searchView != null) {
            _searchView.progressEnd(false, false, false, 0);
        }

        // Genre, the three ratings and the three toggles count as filters here. The search source
        // does not.
        boolean filterOn;

        /* If any filter is enabled, force a search with empty string or value */
        filterOn = !TextUtils.isEmpty(_showingFilter.getGenre()) ||
                _showingFilter.getStarRating() != 0 ||
                _showingFilter.getTvRating() != 0 ||
                _showingFilter.getMpaaRating() != 0 ||
                _showOnlyFavs ||
                _showOnlyHD ||
                _showOnlyStreaming;

        // Cast-and-crew mode ignores filters, so it searches only when text is present.
        if (_searchValueBy == SearchQuery.SearchValueBy.CAST_AND_CREW.ordinal()) {
            filterOn = false;
        }

        // With no text and no filter nothing is requested, and the last results stay on screen
        // unless clear has reset the display.
        if (!TextUtils.isEmpty(_searchValue) || filterOn) {
            try {
                Loader<Cursor> loader = getLoaderManager().getLoader(LOADER_ID);
                Bundle args = new Bundle();
                // background is inverted into the foreground flag that onCreateLoader reads.
                args.putBoolean(LOADER_BUNDLE_KEY_FOREGROUND, !background);
                // restartLoader always builds a new loader that queries with the current fields.
                // initLoader creates a loader only when none exists; otherwise it keeps the
                // existing loader and its last result, so an unforced call reuses them.
                if (loader != null && (loader.isReset() || forced)) {
                    getLoaderManager().restartLoader(LOADER_ID, args, this);
                } else {
                    getLoaderManager().initLoader(LOADER_ID, args, this);
                }
            } catch (Exception e) {
                // getLoaderManager fails while the fragment is not attached. The request is then
                // logged and dropped.
                Log.w(TAG, "cannot get loader manager, fragment not attached");
            }
        }
    }

    /**
     * Called after any filter or toggle change. The menu is rebuilt so the options icon shows the
     * new state. Except in cast-and-crew mode, a forced foreground search then runs with the old
     * results cleared.
     */
    private void handleFilterChanged() {
        getActivity().invalidateOptionsMenu();

        if (_searchValueBy != SearchQuery.SearchValueBy.CAST_AND_CREW.ordinal()) {
            performSearch(false, true, true);
        }
    }

    /**
     * Writes the search text, mode, limit, sort, menu toggle keys and each filter field to shared
     * preferences, then passes the same values to both adapters.
     */
    private void saveInstanceState() {
        IMoxiSharedPreferences prefs = MoxiSharedPreferences.getInstance();
        prefs.putInt(KEY_SHOWING_FILTER_SOURCE, _showingFilter.getSource().ordinal());
        prefs.putString(KEY_SHOWING_FILTER_GENRE, _showingFilter.getGenre());
        prefs.putInt(KEY_SHOWING_FILTER_TV_RATING, _showingFilter.getTvRating());
        prefs.putInt(KEY_SHOWING_FILTER_MPAA_RATING, _showingFilter.getMpaaRating());
        prefs.putInt(KEY_SHOWING_FILTER_STAR_RATING, _showingFilter.getStarRating());
        prefs.putString(BUNDLE_KEY_SEARCH_VALUE, _searchValue);
        prefs.putInt(BUNDLE_KEY_SEARCH_VALUE_BY, _searchValueBy);
        prefs.putLong(BUNDLE_KEY_SEARCH_LIMIT, _limit);
        prefs.putBoolean(BUNDLE_KEY_SORT_TITLE_BOOL, _sortByTitle);
        prefs.putBoolean(BUNDLE_KEY_SORT_ASC_BOOL, _sortAsc);
        prefs.putBoolean(BUNDLE_KEY_MENU_SHOW_ONLY_FAVS, _showOnlyFavs);
        prefs.putBoolean(BUNDLE_KEY_MENU_SHOW_ONLY_HD, _showOnlyHD);
        prefs.putBoolean(BUNDLE_KEY_MENU_SHOW_ONLY_STREAMABLE, _showOnlyStreaming);
        saveParamsToGroupAdapter();
    }

    /**
     * Both adapters receive one Bundle that holds the filter parcelable and the current search
     * settings.
     */
    private void saveParamsToGroupAdapter() {
        Bundle outState = new Bundle();
        outState.putParcelable(KEY_SHOWING_FILTER, _showingFilter);
        outState.putString(BUNDLE_KEY_SEARCH_VALUE, _searchValue);
        outState.putInt(BUNDLE_KEY_SEARCH_VALUE_BY, _searchValueBy);
        outState.putLong(BUNDLE_KEY_SEARCH_LIMIT, _limit);
        outState.putBoolean(BUNDLE_KEY_SORT_TITLE_BOOL, _sortByTitle);
        outState.putBoolean(BUNDLE_KEY_SORT_ASC_BOOL, _sortAsc);
        outState.putBoolean(BUNDLE_KEY_MENU_SHOW_ONLY_FAVS, _showOnlyFavs);
        outState.putBoolean(BUNDLE_KEY_MENU_SHOW_ONLY_HD, _showOnlyHD);
        outState.putBoolean(BUNDLE_KEY_MENU_SHOW_ONLY_STREAMABLE, _showOnlyStreaming);
        _groupAdapter.setSearchParams(outState);
        _castAndCrewAdapter.setSearchParams(outState);
    }

    private void readInstanceState() {
        IMoxiSharedPreferences prefs = MoxiSharedPreferences.getInstance();

        // Phones restore the toggles from the keys that every save writes. Other devices restore
        // them from the keys that only onShowOptionsFilter writes.
        boolean isPhone = MoxiDefaults.defaults().isPhone();

        if (isPhone) {
            _showOnlyFavs = prefs.getBoolean(BUNDLE_KEY_MENU_SHOW_ONLY_FAVS, false);
            _showOnlyHD = prefs.getBoolean(BUNDLE_KEY_MENU_SHOW_ONLY_HD, false);
            _showOnlyStreaming = prefs.getBoolean(BUNDLE_KEY_MENU_SHOW_ONLY_STREAMABLE, false);
        } else {
            _showOnlyFavs = prefs.getBoolean(BUNDLE_KEY_PERSISTENT_SHOW_ONLY_FAVS, false);
            _showOnlyHD = prefs.getBoolean(BUNDLE_KEY_PERSISTENT_SHOW_ONLY_HD, false);
            _showOnlyStreaming = prefs.getBoolean(BUNDLE_KEY_PERSISTENT_SHOW_ONLY_STREAMABLE, false);
        }

        _sortAsc = prefs.getBoolean(BUNDLE_KEY_SORT_ASC_BOOL, true);
        _sortByTitle = prefs.getBoolean(BUNDLE_KEY_SORT_TITLE_BOOL, true);
        _limit = prefs.getLong(BUNDLE_KEY_SEARCH_LIMIT, getResources().getInteger(R.integer.search_limit_results));
        _searchValue = prefs.getString(BUNDLE_KEY_SEARCH_VALUE,"");
        _searchValueBy = prefs.getInt(BUNDLE_KEY_SEARCH_VALUE_BY, SearchQuery.SearchValueBy.TITLE.ordinal());

        // The source is stored as an ordinal and read back by indexing SearchSource.values(). The
        // default 0 selects the first constant.
        _showingFilter.setSource(SearchQuery.SearchSource.values()[prefs.getInt(KEY_SHOWING_FILTER_SOURCE, 0)]);
        _showingFilter.setGenre(prefs.getString(KEY_SHOWING_FILTER_GENRE, null));
        _showingFilter.setTvRating(prefs.getInt(KEY_SHOWING_FILTER_TV_RATING, 0));
        _showingFilter.setMpaaRating(prefs.getInt(KEY_SHOWING_FILTER_MPAA_RATING, 0));
        _showingFilter.setStarRating(prefs.getInt(KEY_SHOWING_FILTER_STAR_RATING, 0));
    }

    @Override
    public void onSort(boolean title, boolean asc) {
        if (_searchView != null) {
            _searchView.setSort(title, asc);
        }
    }

    @Override
    public void onStationFilter(boolean filterOnHD, boolean filterOnFav) {
        if (_searchView != null) {
            _showOnlyHD = filterOnHD;
            _showOnlyFavs = filterOnFav;
            getActivity().invalidateOptionsMenu();
            performSearch(false, true, false);
        }
    }

    @Override
    public void onFilter(final ShowingFilter filter) {
        Log.i(TAG, "onFilter");
        // Relies on ShowingFilter.equals to skip unchanged filters. On a change the stored filter
        // is updated in place, and the current text is read from the search view before the search
        // runs.
        if (!_showingFilter.equals(filter)) {
            Log.i(TAG, "onFilter--> Update search");
            _showingFilter.updateFrom(filter);
            _searchValue = _searchView.getSearchString();
            handleFilterChanged();
        }
    }

    @Override
    public void onShowOptionsFilter(FilterOptionsOverlay.ShowOptionsFilter showOptionsFilter) {

        // Each toggle that differs is flipped, stored under its persistent key and followed by its
        // own handleFilterChanged call, so changing two toggles at once starts two forced
        // searches.
        if (showOptionsFilter.get_isFavoritesOnly() != _showOnlyFavs) {
            _showOnlyFavs = !_showOnlyFavs;
            IMoxiSharedPreferences prefs = MoxiSharedPreferences.getInstance();
            prefs.putBoolean(BUNDLE_KEY_PERSISTENT_SHOW_ONLY_FAVS,_showOnlyFavs);
            handleFilterChanged();
        }

        if (showOptionsFilter.get_isHDOnly() != _showOnlyHD) {
            _showOnlyHD = !_showOnlyHD;
            IMoxiSharedPreferences prefs = MoxiSharedPreferences.getInstance();
            prefs.putBoolean(BUNDLE_KEY_PERSISTENT_SHOW_ONLY_HD,_showOnlyHD);
            handleFilterChanged();
        }

        if (showOptionsFilter.get_isStreamingOnly() != _showOnlyStreaming) {
            _showOnlyStreaming = !_showOnlyStreaming;
            IMoxiSharedPreferences prefs = MoxiSharedPreferences.getInstance();
            prefs.putBoolean(BUNDLE_KEY_PERSISTENT_SHOW_ONLY_STREAMABLE,_showOnlyStreaming);
            handleFilterChanged();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Starts the group loader as soon as the activity exists, in the foreground so progress
        // shows. restartLoader always queries with the restored fields, and with no text and no
        // filter the load yields a null cursor.
        super.onActivityCreated(savedInstanceState);
        Bundle args = new Bundle();
        args.putBoolean(LOADER_BUNDLE_KEY_FOREGROUND, true);
        getLoaderManager().restartLoader(LOADER_ID, args, this);
    }

    /**
     * Receives edits from the search view. Sort and mode changes only update fields and the group
     * adapter, and searchValue stores the text without searching. Only reload and searchValueClear
     * start searches.
     */
    private class SearchChangeListener implements SearchView.ChangeListener {
        @Override
        public void sortByTitle(boolean sortByTitle) {
            _sortByTitle = sortByTitle;
            _groupAdapter.setSortByTitle(_sortByTitle);
        }

        @Override
        public void searchValueBy(SearchQuery.SearchValueBy searchValueBy) {
            _searchValueBy = searchValueBy.ordinal();
        }

        @Override
        public void sortAsc(boolean sortAsc) {
            _sortAsc = sortAsc;
            _groupAdapter.setSortOrder(_sortAsc);
        }

        @Override
        public void searchValueClear() {
            _searchValue = "";
            // Forces a cleared search. With no filter active, performSearch requests nothing, so
            // only the progress reset is visible.
            performSearch(false, true, true);
        }

        @Override
        public void searchValue(String searchValue) {
            _searchValue = searchValue;
        }

        @Override
        public void searchSource(SearchQuery.SearchSource source, String usageTrackingAction) {

            // Saves the expanded group under the source the filter currently holds, so that
            // expandGroup can reopen it when results for that source load again.
            if (_groupAdapter != null) {
                switch (_showingFilter.getSource()) {
                    case ALL:
                        _expandedGroupAllPos = _groupAdapter.getLastExpandedGroupPosition();
                        break;
                    case TV:
                        _expandedGroupTvPos = _groupAdapter.getLastExpandedGroupPosition();
                        break;
                    case ON_DEMAND:
                        _expandedGroupMoviesPos = _groupAdapter.getLastExpandedGroupPosition();
                        break;
                    case RECORDINGS:
                        _expandedGroupRecordingsPos = _groupAdapter.getLastExpandedGroupPosition();
                        break;
                }
            }

            // Reports the action under the category stored as active_tab in shared preferences.
            UsageTracker.getSharedTracker().sendEventWithCategory(MoxiSharedPreferences.getInstance().getString("active_tab", null), usageTrackingAction, null, null);
        }

        @Override
        public void reload(boolean trackSearchUsage) {
            // trackSearchUsage also serves as the forced flag: a tracked reload always restarts
            // the loader, while an untracked one can reuse the existing result.
            performSearch(false, trackSearchUsage, true);

            if (trackSearchUsage) {
                UsageTracker.getSharedTracker().sendEventWithCategory(MoxiSharedPreferences.getInstance().getString("active_tab", null), "search.execute", null, null);
            }
        }
    }

}
