/*
 * Reacts to broadcast intents by asking the shared UpnpDiscoveryManager to re-check reachability
 * when the action is a connectivity change; other actions are only logged.
 */
package com.brivivik.whs.util.network;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.util.Log;

/**
 * This class listens for network changes and notifies the UpnpDiscoveryManager
 * of any changes.
 */
public class UpnpDiscoveryReceiver extends BroadcastReceiver {

	/**
	 * Uses the manager's class name, so receiver messages are logged under the manager's tag.
	 */
	private static final String TAG = UpnpDiscoveryManager.class.getSimpleName();

	

	@Override
	public void onReceive(Context context, Intent intent) {
		Log.d(TAG,"onReceiver "+intent.getAction());
		if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
			UpnpDiscoveryManager.getSharedSingleton().heedReachabilityUpdate();
		} 
	}

}
