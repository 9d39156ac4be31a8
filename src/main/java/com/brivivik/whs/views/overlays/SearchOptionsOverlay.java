/*
 * Search variant of the filter options overlay: it adds a source selector to the filter screen and
 * counts a changed source as a changed filter. A SearchFilterController reports edits through
 * filterChanged. A broadcast receiver, registered in onCreate and unregistered in onDestroy,
 * raises a static flag when the app enters the background, and the next onResume dismisses the
 * options. onAttach picks the listeners: off the phone the filter listener comes from the target
 * fragment, while on the phone the activity must supply the filter, sort and station listeners.
 */
package com.brivivik.whs.views.overlays;

import android.app.Activity;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.brivivik.whs.R;
import com.brivivik.whs.app.BaseApplication;
import com.brivivik.whs.app.MoxiDefaults;
import com.brivivik.whs.util.db.ShowingFilter;
import com.brivivik.whs.util.db.query.SearchQuery;
import com.brivivik.whs.util.usage.ITrackableView;
import com.brivivik.whs.views.utils.tabs.SearchFilterController;
import com.brivivik.whs.widgets.SearchView;

public class SearchOptionsOverlay extends FilterOptionsOverlay implements ITrackableView, AdapterView.OnItemClickListener {
	private static final String TAG = SearchOptionsOverlay.class.getSimpleName();
	
	private SearchQuery.SearchSource _initialSource = SearchQuery.SearchSource.ALL;
	/**
	 * Static, so one background signal is seen by every instance; onCreate resets it for each new
	 * one.
	 */
	private static Boolean flagToClose = false;
    private BroadcastReceiver _receiver;
	
	public static SearchOptionsOverlay newInstance(ShowingFilter filter, SearchView searchView, boolean filterOnHD, boolean filterOnFav, boolean filterOnStreaming) {
		SearchOptionsOverlay frag = new SearchOptionsOverlay();
		Bundle arguments = new Bundle();
		arguments.putParcelable(BUNDLE_KEY_FILTER, filter);
		arguments.putBoolean(BUNDLE_KEY_HD, filterOnHD);
		arguments.putBoolean(BUNDLE_KEY_FAV, filterOnFav);
		arguments.putBoolean(BUNDLE_KEY_STREAMING, filterOnStreaming);
		frag.setArguments(arguments);
		return frag;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		_filterController = new SearchFilterController(getActivity()) {
			@Override
			public void filter() {
				filterChanged();
			}
		};
		 _receiver = new BroadcastReceiver() {
	            @Override
	            public void onReceive( Context context, Intent intent ) {
	            	// Ignores broadcasts that arrive after onDestroy has cleared the receiver.
	            	if(_receiver != null) {
	            		Log.i(TAG, "onReceive: " + intent.getAction());
			            if ("enter.background".equals( intent.getAction() )) {
			            	flagToClose = true;
			            }
	            	}
	            }
        };
        IntentFilter filter = new IntentFilter();
        filter.addAction("enter.background");
        BaseApplication.registerNotificationReceiver(_receiver, filter);
		flagToClose = false;
	}
	
	
	@Override
	public void onResume() {
		// Dismisses the options before the base resume runs when the app went to the background
		// while they were open.
		if (flagToClose) {
			dismissOptions();
		}
		super.onResume();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		if (_receiver != null) {
			BaseApplication.unregisterNotificationReceiver(_receiver);
			_receiver = null;
		}
	}
	

	@Override
	public void onAttach(Activity activity) {
		Log.i(TAG, "onAttach");
		super.onAttach(activity);
		// Verify that the host activity implements the Filter listener
		try {
			// Off the phone a missing target fragment leaves the filter listener unset, and the
			// early return skips the sort and station listeners.
			if(!MoxiDefaults.defaults().isPhone()) {
				Fragment targetFragment = getTargetFragment();
				if (targetFragment != null) {
					_filterOptionsListener = (FilterOptionsListener) targetFragment;
				}
				// Off the phone only the filter listener is wired up
				return;
			} else {
				_filterOptionsListener = (FilterOptionsListener) activity;
			}
		} catch (ClassCastException e) {
			// The activity doesn't implement the interface, throw exception
			throw new ClassCastException(activity.toString()
					+ " must implement FilterOptionsListener");
		}
		// Each cast is checked on its own so that the error names the interface the activity
		// lacks.
		try {
			_sortOptionsListener = (SortOptionsListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement SortOptionsListener");
		}
		try {
			_stationOptionsListener = (StationOptionsListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement StationOptionsListener");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Log.i(TAG, "onCreateView");
		View curView = super.onCreateView(inflater, container, savedInstanceState);
		// Makes the source row visible for the search options.
		curView.findViewById(R.id.ll_source).setVisibility(View.VISIBLE);
		return curView;
	}

	@Override
	public int getLayout() {
		return R.layout.fragment_search_options;
	}
	
	@Override
	public String getTrackerIdentity() {
		return "search.header.options";
	}

	@Override
	public String getOverlayTitle() {
		return getString(R.string.search_options_title);
	}
	
	@Override
	protected void setSpinnerSelectionsFromFilter( final com.brivivik.whs.util.db.ShowingFilter initFilter,
			final com.brivivik.whs.util.db.ShowingFilter savedFilter ) {
		super.setSpinnerSelectionsFromFilter( initFilter, savedFilter );
		
		if ( _filterController != null )
		{
			// Records the source that isFilterChanged compares against: the controller's current
			// selection when nothing was saved, otherwise the source of the initial filter.
			if ( savedFilter == null )
			{
				_initialSource = ((SearchFilterController)_filterController).getSourceSelection();
			}
			else
			{
				_initialSource = initFilter.getSource();
			}
		}
	}

	@Override
	public boolean isFilterChanged() {
		boolean changed = super.isFilterChanged();
		// A source that differs from the recorded one marks the filter as changed even when the
		// base comparison finds no change.
		if ( _filterController != null && _filterController instanceof SearchFilterController  )
		{
			if ( ((SearchFilterController)_filterController).getSourceSelection() !=
					_initialSource ) 
			{
				changed = true;
			}
		}
		return changed;
	}
}
