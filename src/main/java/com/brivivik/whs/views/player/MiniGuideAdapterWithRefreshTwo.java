/*
 * Adds timed in-place refreshing of mini-guide rows on top of the mini-guide adapter. _list holds
 * InfoEndTime entries, each an end time with the showings to refresh at that time. initTimer arms
 * ControllerTimer for the minutes left until the first entry, then moves that entry into
 * _currentInfoUpdate. A broadcast with action "update_item_miniguide" runs AsyncTaskRefreshShowing
 * on that entry's showings. Its onRefreshShowings callback writes the new showings into _data,
 * takes the new time list and re-arms the timer. setArrayInfoEndTimes must run before initTimer,
 * and the receiver registered in the constructor stays until deregisterReciver.
 */
package com.brivivik.whs.views.player;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import com.brivivik.whs.app.BaseApplication;
import com.brivivik.whs.model.player.MiniGuideShowing;

import java.util.ArrayList;

public class MiniGuideAdapterWithRefreshTwo extends MiniGuideAdapter implements RefreshCurrentShowingListener {

	private InfoEndTime _currentInfoUpdate;
	
	private ControllerTimer _controllerTimer;
	private BroadcastReceiver _receiver;
	private ArrayList<InfoEndTime> _list;
	
	protected static final String TAG = MiniGuideAdapterWithRefreshTwo.class.getSimpleName();

	public MiniGuideAdapterWithRefreshTwo(Context ctx){
		super(ctx);
		_controllerTimer = new ControllerTimer();
		_list = new ArrayList<InfoEndTime>();
		registerReciver();
	}

	public void initTimer() {
		
		InfoIntervalTime result = getIntervalTimeToSetTimer();
		if(result.needUpdate){
			// Converts minutes to milliseconds; 15 minutes gives 900000.
			_controllerTimer.initTimer(result.timeToInitTimer * 60 * 1000);
			// The head entry is taken only when a timer is armed. If no timer is needed it stays
			// at the front of _list.
			_currentInfoUpdate =  _list.get(0);
			_list.remove(0);

			printListTime();
		}
	}
	
	
	/**
	 * Both values are in minutes, from MiniGuideHelper. For example, an end minute of 620 and a
	 * current minute of 605 give 15 and needUpdate true; 0 or less means no timer. Needs a
	 * non-empty _list, because get(0) on an empty list throws.
	 */
	private InfoIntervalTime getIntervalTimeToSetTimer(){
		
		InfoIntervalTime result = new InfoIntervalTime();
		
		int minutesToEnd = MiniGuideHelper.getInstance().getMinuteFromMillisecond(_list.get(0).get_time());
		int currentTimeInMinutes = MiniGuideHelper.getInstance().getMinuteFromCurrentTime();
		
		result.timeToInitTimer = minutesToEnd - currentTimeInMinutes;
		result.needUpdate = (minutesToEnd - currentTimeInMinutes > 0);
		
		Log.w(TAG, "getIntervalTimeToSetTimer--> need refresh ?: " + result.needUpdate.toString());

		if(result.needUpdate){
			Log.w(TAG, "getIntervalTimeToSetTimer--> time to refresh(minutes): " + result.timeToInitTimer);
		}

		return result;
	}

	public void cancelTimer() {
		_controllerTimer.cancelTimer();
	}

	public void registerReciver(){
		Log.w(TAG, "registerReciver");
		
		IntentFilter filter = new IntentFilter();
		filter.addAction("update_item_miniguide");

		  _receiver = new BroadcastReceiver() {
			 
			@Override
			public void onReceive(Context context, Intent intent) {
				lunchAsynctaskRefresh();
		    }
		  };

		  BaseApplication.registerNotificationReceiver(_receiver, filter);
	}
	
	public void deregisterReciver(){
		Log.w(TAG, "deregisterReciver");
		BaseApplication.unregisterNotificationReceiver(_receiver);
		_receiver = null;
	}
	
	/**
	 * Needs an earlier initTimer to have set _currentInfoUpdate. The entries still waiting in
	 * _list go with it, so the task can return an updated time list.
	 */
	private void lunchAsynctaskRefresh(){
		Log.w(TAG, "lunchAsynctaskRefresh");
		
		AsyncTaskRefreshShowing task = new AsyncTaskRefreshShowing();
		task.setListener(this);
		task.setRefreshList(_currentInfoUpdate.get_listRefreshedShowings());
		task.setTimeList(_list);
		task.execute();
	}

	@Override
	public void onRefreshShowings(ArrayList<InfoRefreshedShowing> listNewShowings, ArrayList<InfoEndTime> newTimeList) {

 		Log.w(TAG, "onRefreshAllShowings --> count: " +  listNewShowings.size());
		
		for (InfoRefreshedShowing infoRefreshedShowing : listNewShowings) {
			
			int index = infoRefreshedShowing.getPositionOnData();
			MiniGuideShowing newShowing = infoRefreshedShowing.getNewShowing();
			Log.w(TAG, "# channel: " +  infoRefreshedShowing.getNumChannel());
			// Positions outside the current rows are skipped; index 12 with 10 rows is ignored.
			if(index < _data.size()){
				_data.set(index, newShowing);
			}
		}

		this.notifyDataSetChanged();
		
		// Replaced only after the rows are redrawn. The timer is then re-armed from the new list's
		// first entry.
		_list = newTimeList;
		resetTimer();
	}
	
	public void resetTimer(){
		initTimer();
	}

	public void setArrayInfoEndTimes(ArrayList<InfoEndTime> list) {
		_list = list;
		printListTime();
	}

	private void printListTime() {
		Log.w(TAG, "printListTime");
		for(InfoEndTime infiTime: _list){
			int minutesToEnd = MiniGuideHelper.getInstance().getMinuteFromMillisecond(infiTime.get_time());
			int currentTimeInMinutes = MiniGuideHelper.getInstance().getMinuteFromCurrentTime();
			
			Log.w(TAG, "-) minutes to end: "+ (minutesToEnd - currentTimeInMinutes));
			Log.w(TAG, "-) count of element: " + infiTime.get_listRefreshedShowings().size());
		}
	}

	/**
	 * Result of getIntervalTimeToSetTimer: whether a timer is needed, and after how many minutes.
	 */
	private class InfoIntervalTime {
		public Boolean needUpdate;
		public int timeToInitTimer;
	}
}
