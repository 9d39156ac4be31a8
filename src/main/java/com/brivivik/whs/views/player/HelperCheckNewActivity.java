package com.brivivik.whs.views.player;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.brivivik.whs.app.BaseApplication;

import java.util.List;

/**
 * Lazily created singleton that checks whether the foreground activity belongs to this app.
 */
public class HelperCheckNewActivity {

	/** Constants **/
	private static final String TAG = HelperCheckNewActivity.class.getName();

	/** Instance objects **/
	private static HelperCheckNewActivity s_instance = null;

	/**
	 * Retrieve the singleton instance
	 * 
	 * @return The singleton instance of the HelperCheckNewActivity
	 */
	public static HelperCheckNewActivity getInstance() {
		if (s_instance == null) {

			s_instance = new HelperCheckNewActivity();
		}

		return s_instance;
	}

	public HelperCheckNewActivity() {
	}

	/** Check is the top activity in my packageName **/
	public boolean isTheNewActivityPartOfWHS(Context ctx) {
		Log.d(TAG, "the class name of the context = " + ctx.getClass().getName());
		Boolean isPart = true;
		ActivityManager am = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
		// Only the top task is needed. If the list comes back empty, the answer stays true.
		List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(1);
		if (!tasks.isEmpty()) {
			ComponentName topActivity = tasks.get(0).topActivity;
			Log.d(TAG, "packagename of the top activity = " + topActivity.getPackageName() +
					"  " + topActivity.getClassName());
			// The top activity's package is compared with this context's package name.
			isPart = topActivity.getPackageName().equals(ctx.getPackageName());
		}
		return isPart;
	}
	
	/** sending a notification to thte receiver to close all the overlays **/
	public void sendNotificationToCloseAllOverlays() {
		// Receivers must listen for exactly this action string.
		BaseApplication.sendNotification(new Intent("notification_to_close_all_overlays"));
	}
}
