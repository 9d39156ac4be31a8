/*
 * Base for an expandable list of search results grouped from a cursor: it keeps the query
 * settings, answers fast-scroll section lookups through an indexer, and turns taps on rows into
 * detail or group overlays. setSearchParams loads the persisted favourites, HD and streamable
 * toggles plus a Bundle of sort, limit and source settings, and createSearchChildfragment passes
 * all of them to the group overlay. A group tap either opens a single result, opens a per-group
 * overlay on phones whose host fragment loads grouped showings, or expands one group at a time.
 * Each result view carries a type and id pair tagged under showing_info, and that type picks the
 * recording, VOD or guide lookup for both the lock check and the overlay built. Overlays are added
 * only when _fragment is set, and _inflater must be set before the inflating helpers run.
 */
package com.brivivik.whs.views.tabs.adapters;

import android.app.Fragment;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;
import android.util.Pair;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorTreeAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.brivivik.whs.R;
import com.brivivik.whs.app.BaseFragment;
import com.brivivik.whs.app.IMoxiSharedPreferences;
import com.brivivik.whs.app.MoxiDefaults;
import com.brivivik.whs.app.MoxiSharedPreferences;
import com.brivivik.whs.model.dvr.DVRManager;
import com.brivivik.whs.model.dvr.recordings.IDVRRecording;
import com.brivivik.whs.model.guide.epg.GuideManager;
import com.brivivik.whs.model.guide.epg.model.Showing;
import com.brivivik.whs.model.vod.VODManager;
import com.brivivik.whs.model.vod.model.IVODAsset;
import com.brivivik.whs.util.db.ColumnHelper;
import com.brivivik.whs.util.db.ShowingFilter;
import com.brivivik.whs.util.db.query.SearchQuery.SearchSource;
import com.brivivik.whs.util.db.query.SearchQuery.SearchValueBy;
import com.brivivik.whs.util.parentalcontrols.ParentalControls;
import com.brivivik.whs.util.parentalcontrols.ParentalControls.EPCLockType;
import com.brivivik.whs.views.overlays.SearchChildOverlay;
import com.brivivik.whs.views.overlays.ShowingDetailsOverlay;
import com.brivivik.whs.views.utils.FragmentHelper;
import com.brivivik.whs.views.utils.IGroupedShowingsLoader;
import com.brivivik.whs.views.utils.showings.ShowingsQueryInfo;
import com.brivivik.whs.widgets.StationImage;
import com.brivivik.whs.widgets.indexers.ArticleIndexer;

/**
 * Cursor tree adapter that shows search results in groups
 *
 */
public abstract class SearchAdapter extends CursorTreeAdapter 
								  implements SectionIndexer, View.OnTouchListener, View.OnClickListener {
	
	/**
	 * Log tag, and also the prefix of the showing filter's Bundle key, so that key follows the
	 * simple name of the class named here.
	 */
	private static final String TAG = SearchGroupAdapter.class.getSimpleName();


	// Bundle Keys
	private static final String BUNDLE_KEY_SORT_TITLE_BOOL = "key_sort_title";
	/**
	 * Keys read from the params Bundle by setSearchParams.
	 */
	private static final String BUNDLE_KEY_SORT_ASC_BOOL = "key_sort_asc";
	private static final String BUNDLE_KEY_SEARCH_LIMIT = "key_search_limit";
	private static final String BUNDLE_KEY_SEARCH_TYPE = "key_search_type";
	private static final String BUNDLE_KEY_SEARCH_VALUE_BY = "key_search_value_by";
	/**
	 * These three keys are read from shared preferences rather than from the Bundle, so the
	 * toggles persist across searches.
	 */
	private static final String BUNDLE_KEY_PERSISTENT_SHOW_ONLY_FAVS = "key_persistent_favs_toggle";
	private static final String BUNDLE_KEY_PERSISTENT_SHOW_ONLY_HD = "key_persistent_hd_toggle";
	private static final String BUNDLE_KEY_PERSISTENT_SHOW_ONLY_STREAMABLE = "key_persistent_streamable_toggle";
	private static final String KEY_SHOWING_FILTER = TAG + ".showingFilter";

	protected LayoutInflater _inflater;
	protected ExpandableListView _expandableListView;
	protected Fragment _fragment;
	protected SectionIndexer _indexer;
	protected ArticleIndexer _articleIndexer;
	
	protected boolean _sortByTitle;
	protected boolean _sortAscending;
	/**
	 * Passed unchanged to the group overlay; it is 0 when the Bundle lacks the key.
	 */
	protected long _limit;
	/**
	 * These defaults hold only until setSearchParams gets a non-null Bundle, which always replaces
	 * both.
	 */
	protected SearchSource _searchType = SearchSource.ALL;
	protected SearchValueBy _searchValueBy =  SearchValueBy.TITLE;

	protected boolean _showOnlyFavs;
	protected boolean _showOnlyHD;
	protected boolean _showOnlyStreamable;
	protected Showing _showing;
	/**
	 * Replaced only when the Bundle holds the filter key; otherwise this empty filter goes to the
	 * overlay.
	 */
	protected ShowingFilter _showingfilter  = new ShowingFilter();
	
	

	/**
	 * -1 means no group is marked open; group clicks set it and onGroupCollapsed resets it.
	 */
	protected int _lastExpandedGroupPosition = -1;
	protected Boolean _bgTransparent = false;
	
	
	private ResultGroupClickListener _resultGroupClickListener = new ResultGroupClickListener();
	private ResultChildClickListener _resultChildClickListener = new ResultChildClickListener();
	/**
	 * Maps a group position to the key handed to getChildrenQuery and to the overlay; a position
	 * with no entry yields null.
	 */
	protected final SparseArray<String> _groupMap = new SparseArray<String>(); 

	public SearchAdapter(Cursor c, Context context) {
		super(c, context);
		// The list asks for sections as soon as it shows, before any group cursor; until one comes,
		// this indexer has no rows to place.
		_indexer = new ArticleIndexer(null, 0, true);
	}

	@Override
	protected Cursor getChildrenCursor(Cursor groupCursor) {
		// Do Nothing
		return null;
	}
	
	@Override
	protected View newGroupView(Context context, Cursor cursor,
			boolean isExpanded, ViewGroup parent) {
		return null;
	}

	@Override
	protected void bindGroupView(View view, Context context, Cursor cursor,
			boolean isExpanded) {
		return;
	}

	@Override
	protected View newChildView(Context context, Cursor cursor,
			boolean isLastChild, ViewGroup parent) {
		return null;
	}

	@Override
	protected void bindChildView(View view, Context context, Cursor cursor,
			boolean isLastChild) {
		return;
	}

	@Override
	public void onClick(View v) {

	}

	/**
	 * Stores the raw screen coordinates of each press in FragmentHelper's animation start fields,
	 * and returns false so the touch still reaches click handling.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		if(event.getAction() == MotionEvent.ACTION_DOWN) {
			FragmentHelper._animationStartPositionX = event.getRawX();
			FragmentHelper._animationStartPositionY = event.getRawY();
		}
		return false;
	}
	
	@Override
	public Object[] getSections() {
		return _indexer.getSections();
	}
	
	@Override
	public int getPositionForSection(int sectionIndex){
		return _indexer.getPositionForSection(sectionIndex);
	}
	
	
	@Override 
	public int getSectionForPosition(int position) {
		// Clamp the position to the last group before asking the indexer
		int count = getGroupCount();
		// With 5 groups, position 7 becomes 4; with no groups, any position becomes -1.
		if (position >= count) position = count - 1;
		return _indexer.getSectionForPosition(position);

		
	}
	
	public void setExpandableListView(ExpandableListView elv) {
		_expandableListView = elv;
	}
	
	/**
	 * Moves the shared group cursor to pos, so any caller relying on its current row will see it
	 * moved; null is passed as the fallback for the grouping_id column.
	 */
	public String getSearchGroupId(int pos){
		Cursor groupCursor = getCursor();
		groupCursor.moveToPosition(pos);
		String groupId = ColumnHelper.getCursorString(groupCursor, "grouping_id", null);
		return groupId;
	}
	
	/**
	 * 
	 * @return Click listener for expand list groups
	 */
	public ResultGroupClickListener getGroupClickListener() {
		return _resultGroupClickListener;
	}
	
	/**
	 * 
	 * @return Click listener for expand list children
	 */
	public ResultChildClickListener getChildClickListener(){
		return _resultChildClickListener;
	}
	
	/**
	 * The group click listener treats type 1 as a single result rather than a group, so a subclass
	 * overriding this decides which rows take that path.
	 */
	@Override
	public int getGroupType(int groupPosition) {	
		return super.getGroupType(groupPosition);
	}

	@Override
	public int getGroupTypeCount() {
		
		return 0;
	}
	
	/**
	 * Loader ids are taken to equal group positions, so the loader for the collapsed group is
	 * destroyed here. Any exception, such as from a null _fragment, is only logged; if the
	 * superclass call throws, the open-group marker is not reset.
	 */
	@Override
	public void onGroupCollapsed (int position) {
		try {
			super.onGroupCollapsed(position);
			_lastExpandedGroupPosition = -1;
			_fragment.getLoaderManager().destroyLoader(position);
		} catch (Exception e) {
			Log.w(TAG, "failed to collapse group at index " + position);
		}
	}
	
	public int getLastExpandedGroupPosition() {
		return _lastExpandedGroupPosition;
	}
	
	@Override
	public void setGroupCursor(Cursor cursor) {
		super.setGroupCursor(cursor);		
	}
	
	/**
	 * Set if search results are sorted by title
	 * @param sortByTitle
	 */
	public void setSortByTitle(boolean sortByTitle){

		_sortByTitle = sortByTitle;
	
	}
	
	/**
	 * Set the sort order of the results
	 * @param sortAscending
	 */
	public void setSortOrder(boolean sortAscending){
		_sortAscending = sortAscending;
	}
	
	/**
	 * Set the parameters for the search query 
	 */
	public void setSearchParams(Bundle params) { 		
		// The toggles are reloaded from preferences on every call, even when params is null.
		IMoxiSharedPreferences prefs = MoxiSharedPreferences.getInstance();
		_showOnlyFavs = prefs.getBoolean(BUNDLE_KEY_PERSISTENT_SHOW_ONLY_FAVS, false);
		_showOnlyHD = prefs.getBoolean(BUNDLE_KEY_PERSISTENT_SHOW_ONLY_HD, false);
		_showOnlyStreamable = prefs.getBoolean(BUNDLE_KEY_PERSISTENT_SHOW_ONLY_STREAMABLE, false);
		
		if (params != null) {
			// Missing keys read as false or 0.
			_sortAscending = params.getBoolean(BUNDLE_KEY_SORT_ASC_BOOL);
			_sortByTitle = params.getBoolean(BUNDLE_KEY_SORT_TITLE_BOOL);
			_limit = params.getLong(BUNDLE_KEY_SEARCH_LIMIT);
			// Both ints are enum ordinals; a missing key gives 0, the first constant, and a value
			// outside the enum's range throws.
			_searchType = SearchSource.values()[params.getInt(BUNDLE_KEY_SEARCH_TYPE)];
			_searchValueBy = SearchValueBy.values()[params.getInt(BUNDLE_KEY_SEARCH_VALUE_BY)];
			if (params.containsKey(KEY_SHOWING_FILTER)){
				_showingfilter = params.getParcelable(KEY_SHOWING_FILTER);			
			}
		}	
	}
	
	/**
	 * 
	 * @param parent View group 
	 * @return Inflated view for a single search result
	 */
	public View getChildView(ViewGroup parent){
		// The parent supplies only layout params; attachToRoot is false so the list itself
		// attaches the row.
		View v = _inflater.inflate(R.layout.search_result, parent, false);
		return v;			
	}
	
	/**
	 * 
	 * @param parent View group 
	 * @return Inflated view for a group of search results
	 */
	public View getGroupView(ViewGroup parent) {
		View v = _inflater.inflate(R.layout.search_grouped, parent, false); 
		return v;
	}
	/**
	 * Returns a colour resource id, not a resolved colour.
	 */
	public int getChildBackground() {
		return R.color.background_result_child;
	}
	
	public int getGroupBackground() {
		return R.color.background_result_group;
	}
	
	/**
	 * Sets transparent background for cursor tree 
	 *
	 */
	public void setBacgroundTransparent(Boolean bgTansparent){
		_bgTransparent = bgTansparent;
	}
	
	
	/***
	 * 
	 *  
	 * Create a fragment that represents all of the search results for a particular group
	 * (ie: all of the Comedy results).
	 * 
	 * 
	 * @param title - the name of the group (ie: Comedy)
	 * @param query - the information required to load up the search results for this group
	 * @param groupPosition of this group in the list.
	 */
	public SearchChildOverlay createSearchChildfragment(String title, ShowingsQueryInfo query, String groupPosition) {
		// Captures the settings as they stand at this call; later setter calls do not change an
		// overlay already made.
		SearchChildOverlay frag = SearchChildOverlay.newInstance(title,
				_searchValueBy, _showOnlyFavs, _showOnlyHD, _showOnlyStreamable, _searchType,  
				_showingfilter, _sortAscending, _sortByTitle, _limit, 
				query, groupPosition);
		return frag;
	}
	
	private void openSearchChildOverlay(String title, ShowingsQueryInfo query, String groupPosition) {
		SearchChildOverlay frag = createSearchChildfragment(title, query, groupPosition);
		
		addOverlayFragment(frag);
	}
	
	/**
	 * Get the lock type for this item
	 */
	private EPCLockType getItemLockType(View itemView){
		// Falls back to unlocked when no recording or showing is found. A type other than REC or
		// VOD means the id must parse as an int guide id, or Integer.valueOf throws. The group
		// click listener calls this on a group view, so groups need the same showing_info tag as
		// children.
		EPCLockType lockType = EPCLockType.PCLOCK_UNLOCKED;
		
		//get relevant data
		Pair<String, String> typeIdPair = (Pair<String, String>) itemView.getTag(R.id.showing_info);
		String type = typeIdPair.first;
		String id = typeIdPair.second;
		
		if("REC".equals(type)){
			IDVRRecording recording = DVRManager.getInstance().recordingForIdentity(String.valueOf(id));
			if(null != recording){
				lockType = recording.getLockType(); 	
			}
		} else if("VOD".equals(type)){
			IVODAsset vodAsset = VODManager.getInstance().getAssetForIdentity(id);
			lockType = vodAsset.getLockType();
		
		} else {	
			Showing showing = GuideManager.getInstance().getShowingDetails(Integer.valueOf(id));
			if(null != showing){
				lockType = showing.getLockType();
			}
		}
	
		return lockType;
	}
	
	/**
	 * Handle list item clicks
	 * This event can come from groups and children
	 * @param itemView
	 */
	private void onListItemClicked(View itemView) {
		//get relevant data
		Pair<String, String> typeIdPair = (Pair<String, String>) itemView.getTag(R.id.showing_info);
		// Called for children and for single-result groups; the view must carry a Pair under
		// showing_info or this cast and read fail.
		final String type = typeIdPair.first;
		final String id = typeIdPair.second; 

		EPCLockType lockType = EPCLockType.PCLOCK_UNLOCKED;
		
		if("REC".equals(type)){
			IDVRRecording recording = DVRManager.getInstance().recordingForIdentity(id);
			if(null != recording){
				lockType = recording.getLockType(); 	
			}
		
		} else if("VOD".equals(type)){
			IVODAsset vodAsset = VODManager.getInstance().getAssetForIdentity(id);
			lockType = vodAsset.getLockType();
		
		} else {	
			Showing showing = GuideManager.getInstance().getShowingDetails(Integer.valueOf(id));
			if(null != showing){
				lockType = showing.getLockType();
			}
		}
		
		// Only PCLOCK_LOCKED prompts for a PIN; any other lock type opens the details at once.
		if(lockType == EPCLockType.PCLOCK_LOCKED){
			//check pin
			ParentalControls.getInstance().suspend(new ParentalControls.PINEntryListener() {
				
				@Override
				public void onPINEntryResult(boolean success) {
					// A failed or cancelled PIN entry simply opens nothing; the overlay is built
					// from the same type and id captured above.
					if(success){
						Fragment fragment;
						if("REC".equals(type)){
							fragment = ShowingDetailsOverlay.newRecordingInstance(id);
						} else if("VOD".equals(type)){
							fragment = ShowingDetailsOverlay.newAssetInstance(id);
						} else {	
							fragment = ShowingDetailsOverlay.newShowingInstance(Integer.valueOf(id));
						}
						
						addOverlayFragment(fragment);
					}	
				}
			});
		} else {
			Fragment fragment;
			if("REC".equals(type)){
				fragment = ShowingDetailsOverlay.newRecordingInstance(id);
			} else if("VOD".equals(type)){
				fragment = ShowingDetailsOverlay.newAssetInstance(id);
			} else {	
				fragment = ShowingDetailsOverlay.newShowingInstance(Integer.valueOf(id));
			}
			
			addOverlayFragment(fragment);
		}	
	}
	
	/**
	 * Shows the fragment over top of what is currently open
	 * @param fragment
	 */
	protected void addOverlayFragment(Fragment fragment) {
		// Does nothing while no host fragment is set; the host must be a BaseFragment for the cast
		// to succeed.
		if(_fragment != null) {
			((BaseFragment)_fragment).addOverlayFragment(fragment, true);
		}
	}
		
	/**
	 *
	 * Class to handle grouped result click events
	 *
	 */
	private class ResultGroupClickListener implements ExpandableListView.OnGroupClickListener {
		@Override
		public boolean onGroupClick(ExpandableListView elv, View v,
				int groupPosition, long id) {
			
			// group type 1 is a single show rather than a group
			if (getGroupType(groupPosition) == 1) {
				onListItemClicked(v);
			} else {
				// On phones a group opens in its own overlay instead of expanding inline, provided
				// the host fragment can build the group's children query.
				if(MoxiDefaults.defaults().isPhone() && _fragment instanceof IGroupedShowingsLoader) {
					
					String position = _groupMap.get(groupPosition);
					
					ShowingsQueryInfo queryInfo = ((IGroupedShowingsLoader) _fragment).getChildrenQuery(position);
					
					// The group view must carry a GroupViewHolder under view_holder; its title is
					// used only when the title view is visible, otherwise the overlay gets an
					// empty title.
					GroupViewHolder holder = (GroupViewHolder) v.getTag(R.id.view_holder);
					String title = "";
					if (holder._titleTextView.getVisibility() == View.VISIBLE) { 
						title = holder._titleTextView.getText().toString();
					}
					
					//check to see if the item is locked 
					EPCLockType lockType = getItemLockType(v);
					if(lockType == EPCLockType.PCLOCK_LOCKED){
						//validate if this group is allowed
						final String groupTitle = title;
						
						ParentalControls.getInstance().suspend(new ParentalControls.PINEntryListener() {
							
							@Override
							public void onPINEntryResult(boolean success) {
								if(success){
									openSearchChildOverlay(groupTitle, queryInfo, position);
								}	
							}
						});
					} else { // item is fine, show it
						openSearchChildOverlay(title, queryInfo, position);
					}					
				} else if (groupPosition != _lastExpandedGroupPosition) {
					_expandableListView.collapseGroup(_lastExpandedGroupPosition);
					_expandableListView.expandGroup(groupPosition);
					_lastExpandedGroupPosition = groupPosition;
					_expandableListView.setSelectedGroup(groupPosition);
				} else {
					// Tapping the open group collapses it, which leads to onGroupCollapsed
					// resetting the marker and destroying that group's loader.
					_expandableListView.collapseGroup(groupPosition);
				}
			}
			// Returning true consumes the click so the list does not also run its own expand or
			// collapse.
			return true;
		}
	}
	

	
	/**
	 *
	 * Class to handle child result click events
	 *
	 */
	private class ResultChildClickListener implements ExpandableListView.OnChildClickListener {
		@Override
		public boolean onChildClick(ExpandableListView elv, View v, int groupPosition, int childPosition, long id) {
			// Children follow the same lock check and overlay path as single-result groups.
			onListItemClicked(v);
			return true;
		}
		
	}
	/**
	 * Adds the count and episode views for group rows; the group click listener reads the
	 * inherited _titleTextView from it.
	 */
	protected class GroupViewHolder extends ChildViewHolder {
		TextView _countTextView;		
		TextView _episodeTextView;	
	}
	
	protected class ChildViewHolder {
		TextView _titleTextView;
		TextView _timeView;
		TextView _dateView;
		StationImage _channelImageView;
		ImageView _parentalLockImageView;	
		View _timeContainer;
		ImageView _capsuleFlagImageView;
		ImageView _capsuleStatusImageView;
		ViewGroup _resultContainer;
		ViewGroup _episodeTitleContainer;
	}
	
}
