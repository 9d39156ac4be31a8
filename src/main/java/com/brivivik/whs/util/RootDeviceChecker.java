package com.brivivik.whs.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import com.brivivik.whs.app.BaseApplication;
import com.brivivik.whs.app.MoxiSharedPreferences;

import java.io.File;

/**
 * Checks if the device is rooted and sets a flag in shared preference
 */
public class RootDeviceChecker {
	private static final String TAG = RootDeviceChecker.class.getSimpleName();
	private static final String SETTING_NAME_SUPPORT_SU_COMMAND = "support_su_command";
	private static final String SETTING_NAME_SUPPORT_WHICH_COMMAND = "support_which_command";

	private static final String SU_COMMAND_TEXT = "su";
	private static final String WHICH_COMMAND_TEXT = "/system/xbin/which";

	public static Boolean isDeviceRooted() {
		// The checks run in order and stop at the first true one, so later checks, and their
		// preference writes, may not run at all.
		return checkRootMethod1() || checkRootMethod2() || checkRootMethod3()
				|| checkRootMethod4()
				|| checkRootMethod5(BaseApplication.getAppContext());

	}

	/**
	 * Checks if we can execute 'su' command or not
	 * 
	 * @return True if the device is rooted
	 */
	private static Boolean checkRootMethod1() {
		Log.d(TAG,
				"checkRootMethod1(): Check if the we can execute 'su' command");
		MoxiSharedPreferences pref = MoxiSharedPreferences.getInstance();
		Boolean bRootStatus = false;
		// Once a result is stored, the command is never run again, and a stored false is reused
		// just like a stored true.
		if (pref.contains(SETTING_NAME_SUPPORT_SU_COMMAND)) {
			Log.d(TAG,
					"checkRootMethod1()-->Do not execute the command again, just check the value saved in preference");
			bRootStatus = pref.getBoolean(SETTING_NAME_SUPPORT_SU_COMMAND,
					false);
		} else {
			Log.d(TAG,
					"checkRootMethod1()-->Excute command and save value in preference");
			bRootStatus = executeShellCommand(SU_COMMAND_TEXT,
					SETTING_NAME_SUPPORT_SU_COMMAND);
		}
		return bRootStatus;
	}

	/**
	 * Checks if we can execute '/system/xbin/which' command or not
	 * 
	 * @return True if the device is rooted
	 */
	private static Boolean checkRootMethod2() {
		Log.d(TAG,
				"checkRootMethod2(): Check if the we can execute '/system/xbin/which' command");
		MoxiSharedPreferences pref = MoxiSharedPreferences.getInstance();
		Boolean bRootStatus = false;
		if (pref.contains(SETTING_NAME_SUPPORT_WHICH_COMMAND)) {
			Log.d(TAG,
					"checkRootMethod2()-->Do not execute the command again, just check the value saved in preference");
			bRootStatus = pref.getBoolean(SETTING_NAME_SUPPORT_WHICH_COMMAND,
					false);
		} else {
			Log.d(TAG,
					"checkRootMethod2()-->Excute command and save value in preference");
			bRootStatus = executeShellCommand(WHICH_COMMAND_TEXT,
					SETTING_NAME_SUPPORT_WHICH_COMMAND);

		}
		return bRootStatus;
	}

	private static boolean executeShellCommand(String command,
			String key_shared_preference) {
		boolean bRootStatus;
		bRootStatus = false;
		Process lProcess = null;
		try {
			// Rooted here means only that exec started a process; its output and exit status are
			// not read.
			lProcess = Runtime.getRuntime().exec(command);
			bRootStatus = true;
		} catch (Exception e) {
			bRootStatus = false;
		} finally {
			if (lProcess != null) {
				try {
					// The process is destroyed right away because only a successful start matters.
					lProcess.destroy();
				} catch (Exception e) {
				}
			}
		}
		// The result is stored whether true or false, so checkRootMethod1 and checkRootMethod2
		// read it on later calls.
		MoxiSharedPreferences.getInstance().putBoolean(key_shared_preference,
				bRootStatus);

		return bRootStatus;
	}

	/**
	 * Checks if the system OS was built with test-keys or not
	 * 
	 * @return True if the device is rooted
	 */
	private static boolean checkRootMethod3() {
		Log.d(TAG,
				"checkRootMethod3(): Check if the system OS was built with test-keys");
		String buildTags = Build.TAGS;
		// Build.TAGS can be null, so it is checked before contains.
		if (buildTags != null && buildTags.contains("test-keys")) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Check if the file '/system/app/Superuser.apk' exist or not
	 * 
	 * @return True if the device is rooted
	 */
	private static boolean checkRootMethod4() {
		Log.d(TAG,
				"checkRootMethod4():  Check if the file '/system/app/Superuser.apk' exists");
		boolean bRootAccess = false;
		try {
			// Only this one fixed path is checked.
			File file = new File("/system/app/Superuser.apk");
			bRootAccess = file.exists();
		} catch (Exception e) {
		}
		return bRootAccess;
	}

	/**
	 * Checks if the package 'supersu' is installed on another location or not
	 * 
	 * @param context
	 * 
	 * @return True if the device is rooted
	 */
	public static boolean checkRootMethod5(Context context) {
		Log.d(TAG,
				"checkRootMethod5():  Check if the package 'supersu' is installed on another location");
		String packageName = "eu.chainfire.supersu";
		boolean isInstalled = isPackageInstalled(packageName, context);
		return isInstalled;
	}

	private static boolean isPackageInstalled(String packagename, Context context) {
		PackageManager pm = context.getPackageManager();
		try {
			// NameNotFoundException is how PackageManager reports that a package is not installed.
			pm.getPackageInfo(packagename, PackageManager.GET_ACTIVITIES);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}
}
