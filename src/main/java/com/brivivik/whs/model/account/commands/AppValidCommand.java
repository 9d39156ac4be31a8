/*
 * Checks with the portal whether this app build may run. The environment name comes from the
 * constructor argument, or else from the "account_environment" preference with
 * "default_environment" as fallback. update() either tells the response delegate at once (the
 * check is turned off or there is no URL) or builds a version-tagged URL and starts a URLRequest
 * on a single-thread executor, with this object as the request delegate. isValid then reads the
 * status code held by the base class.
 */
package com.brivivik.whs.model.account.commands;

import android.util.Log;

import com.brivivik.whs.app.MoxiSharedPreferences;
import com.brivivik.whs.model.account.IPortalEnvironment;
import com.brivivik.whs.model.account.PortalEnvironment;
import com.brivivik.whs.util.network.IURLRequestDelegate;
import com.brivivik.whs.util.network.IURLResponseDelegate;
import com.brivivik.whs.util.network.IURLRetryPolicy;
import com.brivivik.whs.util.network.URLRequest;
import com.brivivik.whs.util.network.URLRequestDelegate;
import com.brivivik.whs.util.network.URLRetryPolicy;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

public class AppValidCommand extends URLRequestDelegate {
	
	private static final String TAG = AppValidCommand.class.getSimpleName();
	private URLRequest _request;
	private String _env;
	private ScheduledExecutorService _executorOnNetwork;
	/**
	 * Read once from the "check_app_disabled" preference in each constructor, so a later change to
	 * that preference is not seen by an existing instance.
	 */
	private boolean _checkAppDisabled;
	
	/**
	 * Its handleResponse does nothing, so a caller supplies behaviour by overriding it.
	 */
	public static class AppValidResponseDelegate implements IURLResponseDelegate{
		@Override
		public void handleResponse(IURLRequestDelegate response) {
		}
		
	}
	
	public AppValidCommand(String env,AppValidResponseDelegate delegate) {
		super(delegate);
		
		_env = env;
		_executorOnNetwork = Executors.newSingleThreadScheduledExecutor();
		_checkAppDisabled = MoxiSharedPreferences.getInstance().getBoolean("check_app_disabled", false);
	}
	
	public AppValidCommand(AppValidResponseDelegate delegate) {
		super(delegate);
		// A null account environment falls back to the default environment; if both are missing
		// _env stays null.
		_env = MoxiSharedPreferences.getInstance().getString("account_environment", null);
		if(_env==null) _env = MoxiSharedPreferences.getInstance().getString("default_environment", null);
		_executorOnNetwork = Executors.newSingleThreadScheduledExecutor();
		_checkAppDisabled = MoxiSharedPreferences.getInstance().getBoolean("check_app_disabled", false);
	}
	
	public void update() {
		IPortalEnvironment environment = PortalEnvironment.environmentForName(_env);
		String url = null;
		// The URL is looked up before the flag is tested, so the environment lookup runs even when
		// the check is off.
		url = environment.getAppValidURL();
		if(_checkAppDisabled == false){
			// No request is made here, so _request keeps its previous value (null on a first call)
			// and getRequest reflects that.
			_responseDelegate.handleResponse(this);
			return;
		}
		
		if(url == null){
			_responseDelegate.handleResponse(this);
			return;
		}
		
		MoxiSharedPreferences prefs = MoxiSharedPreferences.getInstance();
		int versionCode = prefs.versionCode();
		String versionName = prefs.versionName();
		String packageName = prefs.packageName();
		// The id joins name, code and package with underscores; for example versionName "2.1",
		// versionCode 40 and package "a.b" give "?id=2.1_40_a.b_android".
		url += "?id=" + versionName + "_" + versionCode + "_" + packageName + "_android";
	
		URLRetryPolicy retries = new URLRetryPolicy(1,15,1,IURLRetryPolicy.URLRetryFallbackPolicy.URLRetryFallbackLinear);
		Log.d(TAG, "update url=" + url);
		_request = new URLRequest("version.validation",url.toString(),null,null,this,retries);
		
		// The executor is shut down at the end of every update, so a later update would be
		// rejected by execute unless a fresh executor replaces it here.
		if(_executorOnNetwork.isShutdown()) _executorOnNetwork = Executors.newSingleThreadScheduledExecutor();
		_executorOnNetwork.execute(new Runnable() {
			
			@Override
			public void run() {
				_request.start();
			}
		});
		// shutdown still lets the submitted task run but accepts no new tasks, and the worker
		// thread ends once the request has started.
		_executorOnNetwork.shutdown();
	}

	@Override
	public URLRequest getRequest() {
		return _request;
	}
	
	public boolean isValid(){
		Log.d(TAG, "isValid statusCode=" + getStatusCode());
		// Only a 403 marks the app invalid; every other status code counts as valid.
		return getStatusCode() == 403 ? false : true;
	}
	

}
