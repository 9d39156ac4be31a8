/*
 * Entitles or disentitles a streaming device through the portal with one authenticated request
 * whose result goes to the parent's response delegate. The boolean given at construction picks the
 * request name, the preference key for the base URL and the query. Entitling needs no device,
 * while disentitling adds the device UUID as h_mid. A request with the same name already present
 * stops the call. The request starts on a single-thread executor that is shut down at the end of
 * every call.
 */
package com.brivivik.whs.model.account.commands;

import android.util.Log;

import com.brivivik.whs.app.MoxiSharedPreferences;
import com.brivivik.whs.model.account.MoxiAccount;
import com.brivivik.whs.model.account.settings.StreamingDevice;
import com.brivivik.whs.util.network.IURLResponseDelegate;
import com.brivivik.whs.util.network.IURLRetryPolicy;
import com.brivivik.whs.util.network.URLRequest;
import com.brivivik.whs.util.network.URLRequestDelegate;
import com.brivivik.whs.util.network.URLRetryPolicy;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

import org.apache.http.HttpResponse;

public class StreamDeviceSetEntitleCommand extends URLRequestDelegate 
{
	private StreamingDevice _device;
	private boolean _entitle;
	private URLRequest _request;
	private ScheduledExecutorService _executorOnNetwork;
	
	private static final String TAG = StreamDeviceSetEntitleCommand.class.getSimpleName();
	
	public StreamDeviceSetEntitleCommand(boolean entitle, StreamingDevice device, IURLResponseDelegate responseDelegate)
	{
		super(responseDelegate);
		
		_entitle = entitle;
		_device = device;
        _executorOnNetwork = Executors.newSingleThreadScheduledExecutor();
	}
	
	public void deviceSetEntitle()
	{
		// Entitling goes ahead without a device; disentitling needs one for its UUID.
		if (_entitle || _device != null)
		{
			String name = "";
			String url = null;

			if (_entitle)
			{
				// This name carries no UUID, so any existing entitle request blocks a new one
				// whatever the device.
				name = "device_entitle";
				url = MoxiSharedPreferences.getInstance().getString("webservice_url_portal_phone_entitle", null);
			}
			else
			{
				name = String.format("device_disentitle : %s", _device.getUUID());
				url = MoxiSharedPreferences.getInstance().getString("webservice_url_portal_phone_disentitle", null);
			}

			URLRequest request = URLRequest.requestForName(name);
			if (request == null)
			{
				if (url != null)
				{
					String fullURL;
					
					if (_entitle)
					{
						fullURL = String.format("%s/1", url);
					}
					else
					{
						fullURL = String.format("%s/1?h_mid=%s", url, _device.getUUID());
					}
					
					try
					{
						URI uri = new URI(fullURL);
						// toASCIIString percent-encodes non-ASCII characters; if parsing fails,
						// the unconverted string is sent as built.
						fullURL = uri.toASCIIString();
					}
					catch (URISyntaxException e)
					{
						e.printStackTrace();
					}
					
					Log.d(TAG, "deviceSetEntitle fullURL="+fullURL);
					URLRetryPolicy retry = new URLRetryPolicy(1, 90, 1, IURLRetryPolicy.URLRetryFallbackPolicy.URLRetryFallbackLinear);
					_request = new URLRequest(name, fullURL, (String) null, null, this, retry);
					MoxiAccount.activeAccount().addAuthentication(_request.getRequest(), false);
					if (_executorOnNetwork.isShutdown())
					{
						_executorOnNetwork = Executors.newSingleThreadScheduledExecutor();
					}
					_executorOnNetwork.execute(new Runnable() 
			        {
			            @Override
			            public void run() {
			            		_request.start();
			            }

			        });
				}
			}
		}
		// Runs on every path, even when nothing was submitted, so the next call always finds the
		// executor shut down and creates a new one before submitting.
		_executorOnNetwork.shutdown();
	}
	
	@Override
	public void handleResponse(HttpResponse response)
	{
		super.handleResponse(response);
	}
}
