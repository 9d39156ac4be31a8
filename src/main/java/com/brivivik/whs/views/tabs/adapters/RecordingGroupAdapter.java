/*
 * Adapts the search group adapter to recordings by giving group and child rows their own
 * background colours. It also builds each child overlay from the superclass's current search,
 * filter, sort and limit settings.
 */
package com.brivivik.whs.views.tabs.adapters;

import android.app.Fragment;
import android.content.Context;

import com.brivivik.whs.R;
import com.brivivik.whs.views.overlays.SearchChildOverlay;
import com.brivivik.whs.views.utils.showings.ShowingsQueryInfo;

public class RecordingGroupAdapter extends SearchGroupAdapter
	{

	public RecordingGroupAdapter(Context context, Fragment sf)
		{
		super(context, sf);
		}

	@Override
	public int getChildBackground()
		{
		return R.color.background_recording_child;
		}

	@Override
	public int getGroupBackground()
		{
		return R.color.background_recording_group;
		}

	@Override
	public SearchChildOverlay createSearchChildfragment(String title, ShowingsQueryInfo query, String groupPosition)
		{
		// The fields are read when the overlay is created, so it takes the settings in force at
		// that moment. The last argument is fixed to true for this adapter.
		SearchChildOverlay frag = SearchChildOverlay.newInstance(title, _searchValueBy, _showOnlyFavs, _showOnlyHD, _showOnlyStreamable, _searchType,
				_showingfilter, _sortAscending, _sortByTitle, _limit, query, groupPosition, true);
		return frag;
		}

	}
