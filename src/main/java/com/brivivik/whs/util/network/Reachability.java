/*
 * Lazily created singleton that tracks the active network and the result of the latest
 * OnNetworkCommand. Its constructor reads the current network and registers two receivers: a
 * connectivity change re-reads the network info, and an account.activate notification reruns the
 * portal query. Each query replaces _onNetwork with a new command seeded with the old values, so
 * the in-home, in-network and country answers keep their last known state while a request is in
 * flight. isOnMGWiFi instead asks the active account whether any of its headed Moxi devices, or
 * its DVR Moxi, is local.
 */
package com.brivivik.whs.util.network;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.brivivik.whs.app.BaseApplication;
import com.brivivik.whs.model.account.IMoxi;
import com.brivivik.whs.model.account.IMoxiAccount;
import com.brivivik.whs.model.account.MoxiAccount;

import java.net.HttpURLConnection;
import java.util.List;

public class Reachability implements IReachability {
	private NetworkInfo _currentNetworkInfo;
	private static Reachability _instance;
	private static String TAG = Reachability.class.getSimpleName();
	private OnNetworkCommand _onNetwork;

	/**
	 * The first call builds the instance, and that registers receivers, so BaseApplication's
	 * context must already be available.
	 */
	public static Reachability getInstance() {
		if (_instance == null) {
			_instance = new Reachability();
		}
		return _instance;
	}

	private Reachability() {
		fetchActiveNetworkInfo();

		// register a notification handler that will call back when the network type changes. This occurs
		// on android when the user goes in and out of WiFi or turns off the phone radio.
		IntentFilter networkStateChangeFilter = new IntentFilter();
		networkStateChangeFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		// Registered on the application context, so it lives with the process rather than with any
		// single screen.
		BaseApplication.getAppContext().registerReceiver(new NetworkStateReceiver(), networkStateChangeFilter);
		
		IntentFilter accountActivateFilter = new IntentFilter();
		/*
		 * onNetwork needs authenticated data, so update it whenever any account is activated.
		 */
		accountActivateFilter.addAction("account.activate");
		BaseApplication.registerNotificationReceiver(new AccountActivatedReceiver(), accountActivateFilter);
	}
	
	@Override
	public boolean isWWANAvailable() {
		TelephonyManager tel = (TelephonyManager) BaseApplication.getAppContext()
				.getSystemService(Context.TELEPHONY_SERVICE);
		// Returns false only when the operator string is exactly empty; a null operator is treated
		// as available.
		return (tel.getNetworkOperator() != null && tel.getNetworkOperator().equals(""))
				? false
				: true;
	}

	@Override
	public boolean isReachableViaWWAN() {
		// True only when there is an active network, it is mobile, and it is connected; the WiFi
		// check below follows the same shape.
		return ((_currentNetworkInfo == null) || (_currentNetworkInfo.getType() != ConnectivityManager.TYPE_MOBILE) ||
				!_currentNetworkInfo.isConnected())
					? false
					: true;
	}

	@Override
	public boolean isReachableViaWiFi() {
		return ((_currentNetworkInfo == null) || (_currentNetworkInfo.getType() != ConnectivityManager.TYPE_WIFI) ||
				!_currentNetworkInfo.isConnected())
					? false
					: true;
	}

	@Override
	public boolean isReachable() {
		// Any connected active network counts, whatever its type.
		return ((_currentNetworkInfo == null) || !_currentNetworkInfo.isConnected())
					? false
					: true;
	}

	@Override
	public boolean isInHome() {
		return (_onNetwork != null) ? _onNetwork.isInHome() : false;
	}

	@Override
	public boolean isInNetwork() {
		return (_onNetwork != null) ? _onNetwork.isInNetwork() : false;
	}

	@Override
	public boolean isInCountry() {
		return (_onNetwork != null) ? _onNetwork.isInCountry() : false;
	}

	@Override
	public String getCountry() {
		// null only before any command exists; a fresh command starts with "" and carries over the
		// previous country.
		return (_onNetwork != null) ? _onNetwork.getCountry() : null;
	}
	
	@Override
	public boolean isOnMGWiFi() {
		boolean result = false;
		IMoxiAccount activeAccount = MoxiAccount.activeAccount();
		if (null != activeAccount) {
			List<IMoxi> moxis = activeAccount.getHeadedMoxis();
			for (IMoxi curIMoxi : moxis) {
				if (true == curIMoxi.isLocal()) {
					result = true;
					break;
				}
			}
			// also check the DVR, in case it is local but not a head of the account
			if (!result && (null != activeAccount.getMoxiWithDVR()) && (activeAccount.getMoxiWithDVR().isLocal())) {
				result = true;
			}
		}
		return result;
	}

	

	private void fetchActiveNetworkInfo() {
		ConnectivityManager connectionManager =
			(ConnectivityManager) BaseApplication.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		// null when there is no active network, which makes every isReachable check return false.
		_currentNetworkInfo = connectionManager.getActiveNetworkInfo();
		if (_currentNetworkInfo != null) {
			Log.i(TAG, "Network Reachable " + getConnectionName(_currentNetworkInfo) +
					(_currentNetworkInfo.isConnected() ? " connected" : " not connected"));
		}
		// Each connectivity change also reruns the portal query, since the in-home and in-network
		// answers can change with the network.
		updateOnNetwork();
	}

	private String getConnectionName(NetworkInfo networkInfo) {
		String networkName = "";
		if (networkInfo != null) {
			networkName = networkInfo.getTypeName();
			if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
				networkName += " [" + getWIFIName() + "]";
			}

		}
		return networkName;
	}

	private String getWIFIName() {
		String wifiName = "";
		WifiManager wifiMgr = (WifiManager) BaseApplication.getAppContext().getSystemService(Context.WIFI_SERVICE);
		if (wifiMgr != null) {
			WifiInfo wifiInfo = wifiMgr.getConnectionInfo();
			if (wifiInfo != null) {
				wifiName = wifiInfo.getSSID();
			}
		}
		return wifiName;
	}

	public void updateOnNetwork() {
		// only check onNetwork if we have an authenticated user
		if (MoxiAccount.activeAccount() != null) {
		// cancel any existing connection
		if (_onNetwork != null) {
			// The old request is cancelled so its late response does not run the handler after a
			// newer query has started.
			if (_onNetwork.getRequest() != null) {
				_onNetwork.getRequest().cancel();
			}
		}

		// now create and execute a new one
			OnNetworkCommand _onNetworkTmp = new OnNetworkCommand(new IURLResponseDelegate() {
				@Override
				public void handleResponse(IURLRequestDelegate request) {
					// Parses on success, or when the request will retry; any other outcome still
					// broadcasts on_network_change with the values unchanged. parse is called on
					// whatever command _onNetwork holds when the response arrives.
					if ((request.getError() == null && request.getStatusCode() == HttpURLConnection.HTTP_OK) || (request.getRequest().willRetry())) {
							_onNetwork.parse();
					} else {
						Log.d(TAG, "Sending on_network_change Notification. Unable to retrieve new configuration from Portal");
						BaseApplication.sendNotification(new Intent("on_network_change"));
					}
				}
			});
			// Seeds the new command with the previous answers so readers see no reset to defaults
			// while it runs.
			if (_onNetwork != null) {
				_onNetworkTmp.setCountry(_onNetwork.getCountry());
				_onNetworkTmp.setInCountry(_onNetwork.isInCountry());
				_onNetworkTmp.setInHome(_onNetwork.isInHome());
				_onNetworkTmp.setInNetwork(_onNetwork.isInNetwork());
			}
			_onNetwork = _onNetworkTmp;
			// update runs only after the assignment, so the response handler finds this new
			// command in _onNetwork.
			_onNetwork.update();
		}
		else {
			Log.d(TAG, "On network command will not be send because Moxi is not Active");
		}
	}

	public class NetworkStateReceiver extends BroadcastReceiver {
		private static final String TAG = "NetworkStateReceiver";
		
        @Override
        public void onReceive(final Context context, final Intent intent) {
            Log.d(TAG, "Network connectivity change");
            // Re-reads the active network and, through fetchActiveNetworkInfo, also restarts the
            // portal query.
            fetchActiveNetworkInfo();
        }
    }
	
	public class AccountActivatedReceiver extends BroadcastReceiver {
		private static final String TAG = "AccountActivatedReceiver";
		
        @Override
        public void onReceive(final Context context, final Intent intent) {
        	Log.d(TAG, "Account Activated, so we can update the Reachability");
           // Account activation reruns the portal query, since it needs an authenticated account
           // and is skipped while none is active.
           updateOnNetwork();
        }
    }
	
}
