/*
 * Asks a portal web service whether the device is at home, on the operator network and in-country,
 * and holds the answer. update builds an authenticated URLRequest to the URL in the
 * webservice_url_portal_onnetwork preference, with SERVICE_VERSION appended, and starts it on a
 * single-thread executor. The response delegate supplied by the caller then calls parse, which
 * reads the buffered body as JSON, stores the four values and broadcasts on_network_change. The
 * setters let a new command start with the previous command's values until its own response
 * arrives.
 */
package com.brivivik.whs.util.network;

import android.content.Intent;
import android.util.Log;

import com.brivivik.whs.app.BaseApplication;
import com.brivivik.whs.app.MoxiSharedPreferences;
import com.brivivik.whs.model.account.MoxiAccount;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

import org.json.JSONException;
import org.json.JSONObject;

public class OnNetworkCommand extends URLDataDelegate {
	private static final String TAG = OnNetworkCommand.class.getSimpleName();
	/**
	 * Appended as a path segment, so a stored URL ".../onnetwork" becomes ".../onnetwork/1".
	 */
	private static final int SERVICE_VERSION = 1;
	
	private URLRequest _request;
	private boolean _isInHome = false;
	private boolean _isInNetwork = false;
	private boolean _isInCountry = false;
	private String _country = "";
	private ScheduledExecutorService _executorOnNetwork = Executors.newSingleThreadScheduledExecutor();
	
	public OnNetworkCommand(IURLResponseDelegate responseDelegate) {
		super(responseDelegate);
	}
	
	public void update() {
		String uri = MoxiSharedPreferences.getInstance().getString("webservice_url_portal_onnetwork", null);
		if (uri != null) {
			if (MoxiAccount.activeAccount() != null) {
				uri += "/" + SERVICE_VERSION;
			URLRetryPolicy urlRetryPolicy = 
				new URLRetryPolicy(1, 15, 1, IURLRetryPolicy.URLRetryFallbackPolicy.URLRetryFallbackLinear);
			_request = new URLRequest("on.network", uri, null, null, this, urlRetryPolicy);
			// Authentication is added to the underlying request before it is started on the
			// executor.
			MoxiAccount.activeAccount().addAuthentication(_request.getRequest(), false);
			_executorOnNetwork.execute(new Runnable() {
				public void run() {
					_request.start();
				}
			});
			// shutdown still lets the queued start run, then releases the executor's thread once
			// it is idle.
			_executorOnNetwork.shutdown();
		} else {
			Log.i(TAG, "OnNetworkCommnd can not update.  Not logged in yet.");
		}
	}
	}
	
	@Override
	public URLRequest getRequest() {
		return _request;
	}
	
	/**
	 * Expects {"statusCode": n, "data": {"InHome", "InNetwork", "InCountry", "Country"}}. A
	 * missing key throws at that point: if only "Country" is missing, the three booleans are
	 * updated, the country keeps its old value and no notification is sent.
	 */
	private void parse(String response) {
		try {
			JSONObject jResponse = new JSONObject(response);
			JSONObject jData = jResponse.getJSONObject("data"); 
			int messageCode = jResponse.getInt("statusCode");
						
			_isInHome = jData.getBoolean("InHome");
			_isInNetwork = jData.getBoolean("InNetwork");
			_isInCountry = jData.getBoolean("InCountry");
			_country = jData.getString("Country");
			
			Log.d(TAG, "Sending on_network_change Notification");
			BaseApplication.sendNotification(new Intent("on_network_change"));
			
			Log.i(TAG, "parsed OnNetwork response " + messageCode);
			} catch (JSONException e) {
				Log.e(TAG, "Error parsing OnNetwork response. ", e);
		}
	}

	
	public boolean isInHome() {
		return _isInHome;
	}
	
	public boolean isInNetwork() {
		return _isInNetwork;
	}
	public boolean isInCountry() {
		return _isInCountry;
	}
	public String getCountry() {
		return _country;
	}
	
	public void setInHome(boolean isInHome) {
		_isInHome = isInHome;	
	}
	
	public void setInNetwork(boolean isInNetwork) {
		_isInNetwork = isInNetwork;	
	}
	
	public void setInCountry(boolean isInCountry) {
		_isInCountry = isInCountry;	
	}
	
	public void setCountry(String country) {
		_country = country;
	}

	public void parse() {
		try {
			// Bytes are decoded with the platform default charset; any failure here, including in
			// getBuffer, is only logged.
			String response = new String(getBuffer());
			parse(response);
		} catch (Exception e) {
			Log.e(TAG, "failed to get buffer from OnNetwork response");
		}
	}
	
	public boolean isFake() {
		// True until update has built a request, for example when the URL preference is missing or
		// no account is active.
		return getRequest() == null;
	}
}
