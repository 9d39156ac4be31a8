/*
 * Asks the portal to remove one streaming device with a single authenticated request whose result
 * goes to the response delegate given to the parent. deviceDelete builds a request name from the
 * device UUID and sends nothing if a request with that name already exists. It reads the base URL
 * from shared preferences and starts the request on a single-thread executor.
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

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

public class StreamDeviceDeleteCommand extends URLRequestDelegate 
{
	private StreamingDevice _device;
	private URLRequest _request;
	/**
	 * Shut down after each submit, so deviceDelete replaces it when it finds it shut down.
	 */
	private ScheduledExecutorService _executorOnNetwork;
	
	private static final String TAG = StreamDeviceDeleteCommand.class.getSimpleName();
	
	public StreamDeviceDeleteCommand(StreamingDevice device, IURLResponseDelegate responseDelegate)
	{
		super(responseDelegate);
		
		_device = device;
        _executorOnNetwork = Executors.newSingleThreadScheduledExecutor();
	}
	
	public void deviceDelete()
	{
		if (_device != null)
		{
			String name = String.format("device_delete : %s", _device.getUUID());
			// A non-null result means a request with this name already exists, so this call sends
			// nothing.
			URLRequest request = URLRequest.requestForName(name);
			if (request == null)
			{
				String url = MoxiSharedPreferences.getInstance().getString("webservice_url_portal_phone_removedevice", null);
				if (url != null)
				{
					// The device UUID goes in as the h_mid query parameter after a fixed '/1' path
					// segment.
					String fullURL = String.format("%s/1?h_mid=%s", url, _device.getUUID());
					URLRetryPolicy retry = new URLRetryPolicy(1, 90, 1, IURLRetryPolicy.URLRetryFallbackPolicy.URLRetryFallbackLinear);
					
					Log.d(TAG, "update url="+url);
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
					// shutdown lets the queued start run to completion but refuses later tasks,
					// which is why the isShutdown check above recreates the executor.
					_executorOnNetwork.shutdown();
				}
			}
		}
	}
}
