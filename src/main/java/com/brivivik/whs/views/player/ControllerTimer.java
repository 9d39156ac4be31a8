/*
 * Schedules a one-shot broadcast of the "update_item_miniguide" intent after a given time and
 * counts how many have been sent. initTimer starts or restarts the current AsyncTimer, while
 * resetTimer always cancels it and builds a new one. cancelTimer drops the timer, after which
 * initTimer does nothing until resetTimer is called.
 */
package com.brivivik.whs.views.player;

import android.content.Intent;
import android.util.Log;

import com.brivivik.whs.app.BaseApplication;

public class ControllerTimer {
	protected final static int TIME_TO_REFRESH_ITEM = 2;
	// Informative Fields
	protected final static String TAG = ControllerTimer.class.getSimpleName();
	//Number of updates sended
	private int _countUpdate = 0;
	// Objects Fields
	private AsyncTimer _updateTimer = new AsyncTimer() {
		@Override
		public void onTimerExpired() {
			sendNotificationUpdate();
		} 
	};
	
	public void initTimer(int time) {
		Log.w(TAG, "initTimer");
		if (_updateTimer != null) {
			// time goes straight to AsyncTimer.start, so it is in milliseconds, ticked once per
			// second.
			_updateTimer.start(time);
		}
	}
	
	public int getCountUpdates() {
		return _countUpdate;
	}
	
	/**
	 * Called from onTimerExpired on the timer thread, so the counter is incremented off the UI
	 * thread.
	 */
	private void sendNotificationUpdate() {
		Log.w(TAG, "sendNotificationUpdate");
		_countUpdate ++;
		BaseApplication.sendNotification(new Intent("update_item_miniguide"));
	} 

	public void resetTimer(int time){
		Log.w(TAG, "resetTimer");
		
		if (_updateTimer != null) {
			_updateTimer.cancel();
			_updateTimer = null;
		}
		
		_updateTimer = new AsyncTimer() {
			@Override
			public void onTimerExpired() {
				sendNotificationUpdate();
			}
		};
		_updateTimer.start(time);
	}
	
	public void cancelTimer() {
		Log.w(TAG, "cancelTimer");
		if (_updateTimer != null) {
			_updateTimer.cancel();
			_updateTimer = null;
		}
	}

}
