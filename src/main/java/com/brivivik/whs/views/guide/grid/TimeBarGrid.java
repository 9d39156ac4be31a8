/*
 * Shows the time bar above the guide grid as a TimeBarList driven by a TimeBarListAdapter. Its own
 * horizontal scroller and the main grid scroller are linked to each other as sync scrollers, so
 * moving either moves both. As the bar scrolls, the first visible slot's date is passed to the
 * fragment. A receiver for "time_format_changed" is registered at construction and reloads the
 * grid controller and rebuilds the slot list. onCreate must run before the receiver fires or the
 * bar scrolls, and detach releases the receiver and all links.
 */
package com.brivivik.whs.views.guide.grid;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.text.format.DateUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;

import com.brivivik.whs.R;
import com.brivivik.whs.app.BaseApplication;
import com.brivivik.whs.views.guide.GuideHorizontalView;
import com.brivivik.whs.views.guide.HorizontalScrollListener;

import java.util.Calendar;

public class TimeBarGrid extends FrameLayout implements HorizontalScrollListener 
{
	private IGridFragmentController _guideFragment;
	
	private TimeBarList _programSlotList;
	private TimeBarListAdapter _slotAdapter;

	private GuideHorizontalView _horizontalScroll;
	private GuideHorizontalView _mainHorizontalScroll;

	private BroadcastReceiver _receiver;

	public TimeBarGrid(Context context) {
		super(context);
		init(context, null);
	}
	
	public TimeBarGrid(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs);
	}

	public TimeBarGrid(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context, attrs);
	}
	
	private void init(Context context, AttributeSet attrs) {
		Log.i(TAG,"init");
		// The guard keeps a second init call from registering another receiver.
		if (_receiver == null) {
			registerReceiver();
		}
	}
	
	public void onCreate(IGridFragmentController guideFragment, View fragmentView){
		Log.i(TAG,"onCreate");
		_guideFragment = guideFragment;
		initProgramSlotList();
		
		_horizontalScroll = (GuideHorizontalView)fragmentView.findViewById(R.id.GuideSlotsHorizontalScroll);
		_horizontalScroll.addHorizontalScrollListener(this);
		
		_mainHorizontalScroll = (GuideHorizontalView)fragmentView.findViewById(R.id.GuideHorizontalScroll);
		
		_mainHorizontalScroll.setSyncScroller(_horizontalScroll);
		_horizontalScroll.setSyncScroller(_mainHorizontalScroll);
	}

	private void registerReceiver() {
		IntentFilter filter = new IntentFilter();
		filter.addAction("time_format_changed");
		_receiver = new BroadcastReceiver() {
			
			@Override
			public void onReceive(Context context, Intent intent) {
				// The handler dereferences the fragment, which is only set in onCreate and cleared
				// in detach.
				if (intent.getAction().equals("time_format_changed")) {
					Log.i(TAG, "onReceive TIME_FORMAT_CHANGED");
					_guideFragment.getGridController().reload();
					initProgramSlotList();
				}
				
			}
		};
		BaseApplication.registerNotificationReceiver(_receiver, filter);
	}
	
	private void initProgramSlotList() {
		// A rebuild takes the place of the old list rather than stacking on it.
		removeAllViews();
		_programSlotList = new TimeBarList(getContext(), null);
		// The adapter is built with the controller's current scale and start time, so a rebuild
		// picks up any changes from the reload.
		_slotAdapter = new TimeBarListAdapter(_guideFragment.getGridController().getPixelsPerHour(), _guideFragment.getGridController().getStartTime());
		_programSlotList.setAdapter(_slotAdapter);
		addView(_programSlotList);
		_programSlotList.setFragment(_guideFragment);
	}
	
	
	@Override
	public void onHorizontalScroll(int scrollX, int oldScrollX, int scrollBeginnX) {

		// The scroll goes to the slot list first, then scrollX is mapped to a slot and that slot's
		// date is sent to the fragment.
		_programSlotList.onHorizontalScroll(scrollX, oldScrollX, scrollBeginnX, false);

		int firstVisiblePosition = _slotAdapter.getPosition(scrollX);
		Calendar newDate = _slotAdapter.getDateAtPosition(firstVisiblePosition);
		_guideFragment.setNewDate(newDate, false, true);
	}
	
	private int calendarToPixels(Calendar selectedDate){
		Calendar guideStartDate = _guideFragment.getGridController().getStartTime();
		long distance = selectedDate.getTimeInMillis() - guideStartDate.getTimeInMillis();
		// Converts the time offset to pixels at the current scale. Example: 90 minutes is
		// 5,400,000 ms; at 300 pixels per hour 300*5400000/3600000 = 450. The multiplication is
		// done in long, so it does not overflow.
		int scrollX = (int) (_guideFragment.getGridController().getPixelsPerHour() * distance / DateUtils.HOUR_IN_MILLIS);
		return scrollX;
	}

	public void scrollTo(Calendar selectedDate) {
		int scrollX = calendarToPixels(selectedDate);
		_horizontalScroll.scrollTo(scrollX,0);
	}

	public void onReload() {
		// Refreshes the existing adapter in place instead of rebuilding the list as the
		// time-format change does.
		_slotAdapter.onReload(_guideFragment.getGridController().getPixelsPerHour(), _guideFragment.getGridController().getStartTime());
	}

	public void detach() {
		Log.i(TAG, "detach");
		_programSlotList.onDestroy();
		// Both directions of the scroll link are cleared so neither scroller keeps a reference to
		// the other.
		_mainHorizontalScroll.setSyncScroller(null);
		_horizontalScroll.setSyncScroller(null);
		_guideFragment = null;
		_horizontalScroll = null;
		_programSlotList = null;
		_horizontalScroll = null;
		_mainHorizontalScroll = null;
		// Once detached, refresh, onReload and scroll callbacks would reach null fields, so they
		// may only run between onCreate and detach.
		if (_receiver != null) {
			BaseApplication.unregisterNotificationReceiver(_receiver);
			_receiver = null;
		}
	}

	private static final String TAG = TimeBarGrid.class.getSimpleName();

	public void refresh() {
		_programSlotList.refresh();
	}

}
