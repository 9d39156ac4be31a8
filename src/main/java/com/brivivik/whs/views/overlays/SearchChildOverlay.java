/*
 * Shows the showings and recordings that match a search, as an overlay fragment. The query arrives
 * prebuilt in the arguments. onCreate copies every argument into fields, onCreateView wires up the
 * list, the adapter and optional swipe-to-delete, and onActivityCreated starts a background task
 * that runs the query and hands the cursor to the adapter. DVR updates rerun the same query, while
 * parental-control changes first rebuild it from the stored fields. When a result is empty the
 * overlay removes itself, or waits until its hidden state next changes; the instance is retained,
 * so the task and cursor survive view recreation until onDestroy releases them.
 */
package com.brivivik.whs.views.overlays;

import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.brivivik.whs.R;
import com.brivivik.whs.app.BaseApplication;
import com.brivivik.whs.model.dvr.DVRManager;
import com.brivivik.whs.model.dvr.recordings.IDVRRecording;
import com.brivivik.whs.model.dvr.recordings.IDVRShowRecording;
import com.brivivik.whs.util.NamedFormatter;
import com.brivivik.whs.util.db.ISQLiteManager;
import com.brivivik.whs.util.db.QueryEscapeUtil;
import com.brivivik.whs.util.db.SQLiteManagerFactory;
import com.brivivik.whs.util.db.ShowingFilter;
import com.brivivik.whs.util.db.query.SearchQuery;
import com.brivivik.whs.util.usage.ITrackableView;
import com.brivivik.whs.views.overlays.adapters.SearchChildCursorAdapter;
import com.brivivik.whs.views.utils.ButtonSwipeHandler;
import com.brivivik.whs.views.utils.showings.ShowingsQueryInfo;

import java.util.HashMap;
import java.util.Map;

public class SearchChildOverlay extends ShowingsBaseOverlay implements ITrackableView, AdapterView.OnItemClickListener,
View.OnClickListener 
{
	private static final String TAG = SearchChildOverlay.class.getSimpleName();
	
	private static final String BUNDLE_KEY_TITLE = "key_title";
	private static final String BUNDLE_KEY_SEARCH_VALUE_BY = "key_search_value_by";
	private static final String BUNDLE_KEY_PERSISTENT_SHOW_ONLY_FAVS = "key_persistent_favs_toggle";
	private static final String BUNDLE_KEY_PERSISTENT_SHOW_ONLY_HD = "key_persistent_hd_toggle";
	private static final String BUNDLE_KEY_PERSISTENT_SHOW_ONLY_STREAMABLE = "key_persistent_streamable_toggle";
	private static final String BUNDLE_KEY_QUERY = "key_query";
	private static final String BUNDLE_KEY_SORT_ASC_BOOL = "key_sort_asc";
	private static final String BUNDLE_KEY_SORT_TITLE_BOOL = "key_sort_title";
	private static final String BUNDLE_KEY_SEARCH_TYPE = "key_search_type";
	private static final String BUNDLE_KEY_GROUP_ID = TAG + ".group_id";
	private static final String BUNDLE_KEY_SEARCH_LIMIT = "key_search_limit";
	private static final String BUNDLE_KEY_ENABLE_SWIPE_TO_DELETE = "key_enable_swipe_to_delete";
	private static final String KEY_SHOWING_FILTER = TAG + ".showingFilter";
	
	protected ListView _showingsList;
	private LoadShowingsAsync _loadShowingsTask;
	private String _title;
	private boolean _showOnlyFavs;
	private boolean _showOnlyHD;
	private boolean _showOnlyStreamable;
	private boolean _sortAscending;
	private boolean _sortByTitle;
	private SearchQuery.SearchSource _searchType;
	private String _groupId;
	/**
	 * Set when an empty result arrives while the overlay isn't visible; onHiddenChanged then
	 * removes the overlay.
	 */
	private boolean _shouldRemove = false;
	/**
	 * Substituted for the limit_value placeholder when buildQuery runs.
	 */
	private long _limit;
	private boolean _enableSwipeToDelete;
	private int _searchValueBy;
	/**
	 * Query text, parameters and database selector that LoadShowingsAsync runs; it comes from the
	 * arguments and is replaced only by buildQuery.
	 */
	private ShowingsQueryInfo _sqi;
	private LinearLayout _loadingProgressBar;
	private ShowingFilter _showingfilter;
	/**
	 * Cursor currently shown by the adapter; this fragment closes it in onDestroy, or when
	 * setShowings swaps in a newer one.
	 */
	private Cursor _showings;
	
	/**
	 * Packs every setting into the arguments bundle so it survives re-creation; enums are stored
	 * by ordinal and turned back by index in readInstanceState, so reordering the SearchValueBy or
	 * SearchSource constants changes what a stored value means.
	 */
	public static SearchChildOverlay newInstance(String title, SearchQuery.SearchValueBy
			searchValueBy, boolean showOnlyFavs, boolean showOnlyHD, boolean showOnlyStreamable,
			SearchQuery.SearchSource searchType, ShowingFilter showingfilter,
			boolean sortAscending, boolean sortByTitle, long limit, ShowingsQueryInfo sqi, String groupId,
			boolean enableSwipeToDelete) {
		SearchChildOverlay frag = new SearchChildOverlay();
		Bundle arguments = new Bundle();
		arguments.putString(BUNDLE_KEY_TITLE, title);
		arguments.putInt(BUNDLE_KEY_SEARCH_VALUE_BY, searchValueBy.ordinal());
		arguments.putBoolean(BUNDLE_KEY_PERSISTENT_SHOW_ONLY_FAVS, showOnlyFavs);
		arguments.putBoolean(BUNDLE_KEY_PERSISTENT_SHOW_ONLY_HD, showOnlyHD);
		arguments.putBoolean(BUNDLE_KEY_PERSISTENT_SHOW_ONLY_STREAMABLE, showOnlyStreamable);
		arguments.putString(BUNDLE_KEY_GROUP_ID, groupId);
		arguments.putParcelable(BUNDLE_KEY_QUERY, sqi);
		arguments.putInt(BUNDLE_KEY_SEARCH_TYPE, searchType.ordinal());
		arguments.putParcelable(KEY_SHOWING_FILTER, showingfilter);
		arguments.putBoolean(BUNDLE_KEY_SORT_ASC_BOOL, sortAscending);
		arguments.putBoolean(BUNDLE_KEY_SORT_TITLE_BOOL, sortByTitle);
		arguments.putLong(BUNDLE_KEY_SEARCH_LIMIT, limit);
		arguments.putBoolean(BUNDLE_KEY_ENABLE_SWIPE_TO_DELETE, enableSwipeToDelete);
		frag.setArguments(arguments);
		return frag;
	}
	
	public static SearchChildOverlay newInstance(String title, SearchQuery.SearchValueBy
			searchValueBy, boolean showOnlyFavs, boolean showOnlyHD, boolean showOnlyStreamable,
			SearchQuery.SearchSource searchType, ShowingFilter showingfilter,
			boolean sortAscending, boolean sortByTitle, long limit, ShowingsQueryInfo sqi, String groupId)
	{
		// Same as the full factory, with swipe-to-delete turned off.
		return newInstance(title, searchValueBy, showOnlyFavs, showOnlyHD, showOnlyStreamable,
			searchType, showingfilter, sortAscending, sortByTitle, limit, sqi, groupId, false);
	}
	
	public SearchChildOverlay() {
	}

	@Override
	public void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );	
		// Reads the arguments rather than savedInstanceState, because the factory defines all of
		// this overlay's state.
		readInstanceState( getArguments() );
		// Retaining the instance keeps the running task and the loaded cursor across configuration
		// changes, which loadData relies on so that it does not start a second query.
		setRetainInstance(true);
	}
	
	@Override
	public void onClick(View v) {
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View curView = super.onCreateView(inflater, container, savedInstanceState);
		
		_loadingProgressBar = (LinearLayout) curView.findViewById(R.id.progress);
		_showingsList = (ListView)curView.findViewById(R.id.fragment_search_showings_lv);

		// _showings is null on the first creation; on a recreated view of the retained instance it
		// is the cursor that was already loaded.
		SearchChildCursorAdapter showingsListAdapter = new SearchChildCursorAdapter(getActivity(), _showings);
		_showingsList.setAdapter(showingsListAdapter);

		// Each row view carries a (type, id) Pair under the showing_info tag, and only rows typed
		// REC can be swiped.
		if (_enableSwipeToDelete) {
			ButtonSwipeHandler.CanDismissCallback canDismissCallback = new ButtonSwipeHandler.CanDismissCallback() {
	
				@Override
				public boolean canDismiss(View view) {
					// Only recordings can be swiped away
					if (view != null) {
						@SuppressWarnings("unchecked")
						Pair<String, String> typeIdPair = (Pair<String, String>) view.getTag(R.id.showing_info);
						if (typeIdPair.first.equals("REC")) {
							return true;
						}
					}
					return false;
				}
			};
	
			ButtonSwipeHandler.DeleteButtonPressedCallback deleteButtonCallback = new ButtonSwipeHandler.DeleteButtonPressedCallback() {
	
				@Override
				public void onDeleteButtonClicked(View dismissView) {
					if (dismissView != null) {
						@SuppressWarnings("unchecked")
						Pair<String, String> typeIdPair = (Pair<String, String>) dismissView.getTag(R.id.showing_info);
						if (typeIdPair.first.equals("REC")) {
							// The id half of the tag is looked up as a recording identity.
							IDVRShowRecording recording = (IDVRShowRecording) DVRManager.getInstance().recordingForIdentity(typeIdPair.second);
							IDVRRecording.DVRShowingStatus status = recording.getShowingStatus();
							// Delete recording
							if (status == IDVRRecording.DVRShowingStatus.DVRShowingStatusComplete ||
									status == IDVRRecording.DVRShowingStatus.DVRShowingStatusInProgress ||
									status == IDVRRecording.DVRShowingStatus.DVRShowStatusForever) {
								DVRManager.getInstance().deleteRecording(recording);
							}
							// Cancel recording
							else if (status == IDVRRecording.DVRShowingStatus.DVRShowingStatusFuture) {
								DVRManager.getInstance().cancelRecording(recording);
							}
						}
					}
				}
			};
	
			ButtonSwipeHandler buttonSwipeHandler = new ButtonSwipeHandler(
					_showingsList,
					deleteButtonCallback,
					canDismissCallback);
			_showingsList.setOnTouchListener(buttonSwipeHandler);
		}
		// The base overlay receives the list and the adapter before the click handlers are set up.
		setShowingsList(_showingsList);
		setShowingsListAdapter(showingsListAdapter);
		
		setOnStationLogoClickable();
		setOnItemClickable();
		
		setupPhoneActionBar();
		
		return curView;
	}
	
	/**
	 * Replaces the action bar with a custom view holding a back label and the search title;
	 * onHiddenChanged also calls it, so the bar is restored when the overlay is shown again.
	 */
	private void setupPhoneActionBar() {
		getActivity().getActionBar().setDisplayShowHomeEnabled(false);
		getActivity().getActionBar().setBackgroundDrawable(new ColorDrawable(BaseApplication.getAppContext().getResources().getColor(R.color.options_overlay_header_color)));
		
		LayoutInflater mInflater = LayoutInflater.from(getActivity());
		View mCustomView = mInflater.inflate(R.layout.custom_action_bar_layout, null);
		TextView mBackTextView = (TextView) mCustomView.findViewById(R.id.overlay_back);
		mBackTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	// The back label pops this overlay off the back stack.
            	popBackStack(true);
            }
        });
		TextView mTitleTextView = (TextView) mCustomView.findViewById(R.id.overlay_title);
		mTitleTextView.setText(getTitle());
		
		getActivity().getActionBar().setCustomView(mCustomView);
		getActivity().getActionBar().setDisplayShowCustomEnabled(true);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		loadData();
	}
	
	/**
	 * Starts a query only if no task exists yet. On a recreated view of the retained instance the
	 * earlier task is not restarted, and the progress bar is hidden.
	 */
	private void loadData() {
		if (_loadShowingsTask == null) {
			_loadingProgressBar.setVisibility(View.VISIBLE);
			_loadShowingsTask = new LoadShowingsAsync();
			_loadShowingsTask.execute(1);
		} else {
			_loadingProgressBar.setVisibility(View.GONE);
		}
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		if (_loadShowingsTask != null) {
			_loadShowingsTask.cancel(true);
			_loadShowingsTask = null;
		}
		if (_showings != null) {
			_showings.close();
			_showings = null;
		}
	}
	
	@Override
	public String getTrackerIdentity() {
		return "showings.overlay";
	}
	
	@Override
	public int getLayout() {
		return R.layout.fragment_search_child_showings;
	}
	
	/**
	 * Runs the stored query on a worker thread and delivers the cursor on the main thread; the
	 * Integer argument is never read.
	 */
	private class LoadShowingsAsync extends AsyncTask<Integer, Void, Cursor> {
		
		@Override
		protected Cursor doInBackground(Integer... params) {
			Cursor cursor = SQLiteManagerFactory.getSQLiteManager().query(_sqi._dbType, _sqi._query, null, _sqi._params, null);
			if (cursor != null) {
				// Reading the count here makes a lazily filled cursor do its work on the worker
				// thread, rather than when the list first reads it.
				cursor.getCount();
				Log.d(TAG, "SearchChildOverlay count=" + cursor.getCount());
				// Log the query in chunks to stay within the logcat line limit
				int offset=0;
	            int maxLogSize = 4000;
				while (offset < _sqi._query.length()) {
					if (offset + maxLogSize > _sqi._query.length()) {
						maxLogSize = _sqi._query.length() - offset;
					}
					String queryS = _sqi._query.substring(offset, offset + maxLogSize); 
					offset += maxLogSize;
					Log.d(TAG, "SearchChildOverlay query=" + queryS);
				}
			}
			return cursor;
		}
		
		@Override
		protected void onPostExecute(Cursor result) {
			// The list is made visible, and setShowings then decides between showing the cursor
			// and removing the overlay.
			_loadingProgressBar.setVisibility(View.GONE);
			getShowingsList().setVisibility(View.VISIBLE);
			setShowings(result);
		}

		@Override
		protected void onCancelled(Cursor result) {
			// A cursor produced after cancellation would otherwise never be closed.
			if (result != null) {
				result.close();
			}
		}
	}
	
	@Override
	public void heedDVRUpdate() {
		reloadData();
	}

	@Override
	public void heedParentalControlsStatus() {
		// The query is rebuilt from the stored fields before it runs again.
		_sqi = buildQuery();
		reloadData();
	}

	private void reloadData() {
		// The previous task is cancelled so that its cursor is closed in onCancelled instead of
		// being delivered, and only the newest result reaches setShowings.
		if(_loadShowingsTask != null) _loadShowingsTask.cancel(true);
		_loadShowingsTask = new LoadShowingsAsync();
		_loadShowingsTask.execute(1);
	}
	
	/**
	 * Builds the query text through SearchQuery and then fills its named placeholders: date_now
	 * with the current time in seconds (1700000000123 ms gives 1700000000), asc_desc with ASC or
	 * DESC, and limit_value with _limit. The positional parameters are the LIKE-escaped title
	 * between % wildcards, followed by the group id.
	 */
	private ShowingsQueryInfo buildQuery()
	{	
		// A null title searches with an empty value.
		String searchValue = _title == null ? "" : _title;
		
		String sortOrder = _sortAscending ? "ASC" : "DESC";
		
		String select = SearchQuery.buildQuery(searchValue, SearchQuery.getSearchValueByInt(_searchValueBy), 
				_searchType, _showOnlyFavs, _showOnlyHD, _showOnlyStreamable, false, _sortByTitle, sortOrder,_showingfilter);
		
		Map<String, String> parameters = new HashMap<String, String>();
		parameters.put("date_now", String.valueOf(System.currentTimeMillis()/1000));
		parameters.put("asc_desc", sortOrder);
		parameters.put("limit_value", String.valueOf(_limit));
		String query = NamedFormatter.format(select, parameters);
		String[] params = {"%" +  QueryEscapeUtil.escapeLIKE(searchValue) + "%", _groupId};
		return new ShowingsQueryInfo(ISQLiteManager.DatabaseSelector.DatabaseAll,query,params);
	}
	
	/**
	 * A non-empty cursor replaces the adapter's cursor and the old one is closed. A null or empty
	 * result is closed, and the overlay removes itself now if it is visible, or otherwise on the
	 * next onHiddenChanged.
	 */
	private void setShowings(Cursor showings) {
		if (showings != null && (showings.getCount() > 0)) {
			_showings = showings;
			Cursor oldShowings = getShowingsListAdapter().swapCursor(_showings);
			if (oldShowings != null) {
				oldShowings.close();
			}
		} else {
			if (showings != null) {
				showings.close();
			}
			if (this.isVisible()) {
				removeOverlay(true);
				_shouldRemove = false;
			} else {
				_shouldRemove = true;
			}
		}
	}

	@Override
	public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
	}
	
	/**
	 * Each field is set only if its key is present, so a missing key leaves the field's default;
	 * stored ordinals are turned back into enums by index.
	 */
	private void readInstanceState(Bundle savedInstanceState) {
		
		if( savedInstanceState != null )
		{
			if(savedInstanceState.containsKey(BUNDLE_KEY_TITLE))
			{
				_title = savedInstanceState.getString(BUNDLE_KEY_TITLE);
			}
			if(savedInstanceState.containsKey(BUNDLE_KEY_SEARCH_VALUE_BY))
			{
				_searchValueBy = savedInstanceState.getInt(BUNDLE_KEY_SEARCH_VALUE_BY);
			}
			if(savedInstanceState.containsKey(BUNDLE_KEY_PERSISTENT_SHOW_ONLY_FAVS))
			{
				_showOnlyFavs = savedInstanceState.getBoolean(BUNDLE_KEY_PERSISTENT_SHOW_ONLY_FAVS);
			}
			if(savedInstanceState.containsKey(BUNDLE_KEY_PERSISTENT_SHOW_ONLY_HD))
			{
				_showOnlyHD = savedInstanceState.getBoolean(BUNDLE_KEY_PERSISTENT_SHOW_ONLY_HD);
			}
			if(savedInstanceState.containsKey(BUNDLE_KEY_PERSISTENT_SHOW_ONLY_STREAMABLE))
			{
				_showOnlyStreamable = savedInstanceState.getBoolean(BUNDLE_KEY_PERSISTENT_SHOW_ONLY_STREAMABLE);
			}
			if ( savedInstanceState.containsKey( BUNDLE_KEY_SORT_ASC_BOOL ))
			{
				_sortAscending = savedInstanceState.getBoolean( BUNDLE_KEY_SORT_ASC_BOOL );
			}
			if ( savedInstanceState.containsKey( BUNDLE_KEY_SORT_TITLE_BOOL ))
			{
				_sortByTitle = savedInstanceState.getBoolean( BUNDLE_KEY_SORT_TITLE_BOOL );
			}		
			if ( savedInstanceState.containsKey( BUNDLE_KEY_SEARCH_TYPE ))
			{
				_searchType = SearchQuery.SearchSource.values()[savedInstanceState.getInt( BUNDLE_KEY_SEARCH_TYPE )];
			}
			if ( savedInstanceState.containsKey(KEY_SHOWING_FILTER ))
			{
				_showingfilter = (ShowingFilter)savedInstanceState.getParcelable( KEY_SHOWING_FILTER );
			}
			if ( savedInstanceState.containsKey( BUNDLE_KEY_SEARCH_LIMIT ))
			{
				_limit = savedInstanceState.getLong( BUNDLE_KEY_SEARCH_LIMIT );
			}
			
			if ( savedInstanceState.containsKey( BUNDLE_KEY_QUERY ))
			{
				_sqi = (ShowingsQueryInfo) savedInstanceState.getParcelable( BUNDLE_KEY_QUERY );
			}
			if ( savedInstanceState.containsKey( BUNDLE_KEY_GROUP_ID ))
			{
				_groupId = savedInstanceState.getString( BUNDLE_KEY_GROUP_ID );
			}
			if ( savedInstanceState.containsKey( BUNDLE_KEY_ENABLE_SWIPE_TO_DELETE ))
			{
				_enableSwipeToDelete = savedInstanceState.getBoolean( BUNDLE_KEY_ENABLE_SWIPE_TO_DELETE );
			}
			
		}
	}

	@Override
	public String getTitle() {
		return _title;
	}
	
	/**
	 * Runs when the overlay is shown or hidden again; a removal that setShowings deferred takes
	 * effect here.
	 */
	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		setupPhoneActionBar();
		if (_shouldRemove == true) {
			removeOverlay(true);
		}
	}
}
