/*
 * Fetches the provider list from the portal and broadcasts the result. getProviders appends "/1"
 * to the environment's provider URL. It starts a URLRequest on a one-off executor, with an inner
 * delegate built around this object as its response delegate. handleResponse reads the body of a
 * 200 reply and broadcasts "provider_info_response_success" carrying that body. Every other
 * outcome broadcasts "provider_info_response_error".
 */
package com.brivivik.whs.model.account.commands;

import android.content.Intent;
import android.util.Log;

import com.brivivik.whs.app.BaseApplication;
import com.brivivik.whs.app.MoxiSharedPreferences;
import com.brivivik.whs.model.account.IPortalEnvironment;
import com.brivivik.whs.model.account.PortalEnvironment;
import com.brivivik.whs.util.network.IURLRequestDelegate;
import com.brivivik.whs.util.network.IURLResponseDelegate;
import com.brivivik.whs.util.network.IURLRetryPolicy;
import com.brivivik.whs.util.network.URLRequest;
import com.brivivik.whs.util.network.URLRequestDelegate;
import com.brivivik.whs.util.network.URLRetryPolicy;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

import org.apache.http.StatusLine;

public class ProviderServiceCommand implements IURLResponseDelegate {

	private URLRequest _request;
	private String _env; 
	private static final String TAG = ProviderServiceCommand.class.getSimpleName();
	
	public ProviderServiceCommand() {
		_env = MoxiSharedPreferences.getInstance().getString("account_environment", null);
		if (_env == null) _env = MoxiSharedPreferences.getInstance().getString("default_environment", null);
	}
	
	public ProviderServiceCommand(String env) {
		_env = env;
	}
	
	public void getProviders() {
		IPortalEnvironment environment = PortalEnvironment.environmentForName(_env);
		String url = null;
        url = environment.getProviderURL();

		if (url != null) {
			url +="/1";

	        URLRetryPolicy retries = new URLRetryPolicy(
	                0,
	                90,
	                0,
	                IURLRetryPolicy.URLRetryFallbackPolicy.URLRetryFallbackLinear);

	        // Create the request
	        _request = new URLRequest(
	                "branding.providerservice", // request name
	                url,
	                null,
	                null,
	                new ProviderServiceRequestDelegate(this),
	                retries);

	        // A new executor is made for each call and shut down after the task is submitted, so
	        // its thread ends once start returns.
	        ScheduledExecutorService worker = Executors.newSingleThreadScheduledExecutor();
	        worker.execute(new Runnable() {

	            @Override
	            public void run() {
	                _request.start();
	            }
	        });
	        worker.shutdown();
		}
		else
		{
			// With no provider URL, no request is made and listeners are told about an error at
			// once.
			Intent intent = new Intent("provider_info_response_error");
			BaseApplication.sendNotification(intent);
				
		}
	}
	
	/**
	 * @return the _request
	 */
	public URLRequest getRequest() {
		return _request;
	}
	
	/**
	 * Adds nothing to the base class; it exists so the request can be built with this command as
	 * its response delegate.
	 */
	public class ProviderServiceRequestDelegate extends URLRequestDelegate {
		public ProviderServiceRequestDelegate(IURLResponseDelegate delegate) {
			super(delegate);
		}		
	}
	
	@Override
	public void handleResponse(IURLRequestDelegate response) {
		// A missing HTTP response is reported as an error without reading anything.
		if(response.getHttpResponse() !=null)
		{
		StringBuilder builder = new StringBuilder();
		try{
			StatusLine statusLine = response.getHttpResponse().getStatusLine();
			 if (statusLine.getStatusCode() == 200) 
				{
				// The body is decoded as UTF-8 and its lines are joined without separators.
				BufferedReader reader = new BufferedReader(new InputStreamReader(response.getHttpResponse().getEntity().getContent(), "UTF-8"));

			    String inputStr;
			    try {
			        while ((inputStr = reader.readLine()) != null)
			            builder.append(inputStr);
			    } finally {
			        // The reader is closed even when reading fails; the exception then reaches the
			        // outer catch, which broadcasts an error.
			        reader.close();
			    }

			    // Create the result string
			    String result = builder.toString();

			    // Broadcast the results
			    Intent intent = new Intent("provider_info_response_success");
		    	// Receivers read the joined body under this extra key.
		    	intent.putExtra("provider_service_command_result", result);
			    BaseApplication.sendNotification(intent);	        		
				}
			 else
			 {
				 	// Any status other than 200 is reported as an error, and its body is not read.
				 	Log.e(TAG, "Failed to download file");
					Intent intent = new Intent("provider_info_response_error");
					BaseApplication.sendNotification(intent);					 
			 }
		}
		catch(Exception e)
		{
			// An exception while reading is printed and reported as an error.
			Intent intent = new Intent("provider_info_response_error");
			BaseApplication.sendNotification(intent);
			e.printStackTrace();		
		}
		}
		else
		{
			Intent intent = new Intent("provider_info_response_error");
			BaseApplication.sendNotification(intent);			
		}
			
	}
}
