package com.brivivik.whs.views.player;

import android.util.Log;

import java.util.Date;

/**
 * Mini guide helper
 * 
 */
public class MiniGuideHelper {

	private static final String TAG = MiniGuideHelper.class.getName();

	private static MiniGuideHelper s_instance = null;

	/**
	 * Get instance
	 * 
	 * @return MiniGuideHelper
	 */
	public static MiniGuideHelper getInstance() {
		if(s_instance == null) {
			s_instance = new MiniGuideHelper();
		}
		return s_instance;
	}

	/**
	 * Constructor
	 */
	private MiniGuideHelper() {
		// creation of a single instance of MiniGuideHelper (Singleton pattern)
	}

	/**
	 * Get minute from millisecond
	 * @param _millisecond
	 * @return Integer
	 */
	public int getMinuteFromMillisecond(long _millisecond) {
		Log.w(TAG, "getMinuteFromMillisecond");
		// Integer division truncates, e.g. 125000 ms gives 125 s, then 2 minutes.
		int seconds = (int) (_millisecond / 1000);
		return seconds / 60;
	}

	/**
	 * Get minute from current time
	 * 
	 * @return Integer
	 */
	public int getMinuteFromCurrentTime() {
		Log.w(TAG, "getMinuteFromCurrentTime");

		// Minutes since the epoch, truncated the same way as getMinuteFromMillisecond.
		int seconds = (int) (new Date().getTime() / 1000);
		return seconds / 60;
	}
}
