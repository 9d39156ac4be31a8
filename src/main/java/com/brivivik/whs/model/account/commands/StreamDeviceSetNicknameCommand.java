/*
 * Sets a streaming device's nickname through the portal with one authenticated request whose
 * result goes to the parent's response delegate. deviceSetNickname needs both a nickname and a
 * device, and sends nothing if a request named after that device and nickname already exists. It
 * reads the base URL from shared preferences and URL-encodes the nickname into the query beside
 * the device UUID. It then starts the request on a single-thread executor.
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

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

public class StreamDeviceSetNicknameCommand extends URLRequestDelegate 
{
	private StreamingDevice _device;
	private String _nickname;
	private URLRequest _request;
	private ScheduledExecutorService _executorOnNetwork;
	
	private static final String TAG = StreamDeviceSetNicknameCommand.class.getSimpleName();
	
	public StreamDeviceSetNicknameCommand(String nickname, StreamingDevice device, IURLResponseDelegate responseDelegate)
	{
		super(responseDelegate);
		
		_nickname = nickname;
		_device = device;
        _executorOnNetwork = Executors.newSingleThreadScheduledExecutor();
	}
	
	public void deviceSetNickname()
	{
		if (_nickname != null && _device != null)
		{
			// The name is built from the raw nickname before encoding, so a pending request is
			// found by device and nickname.
			String name = String.format("device_set_nickname : %s : %s", _device.getUUID(), _nickname);
			URLRequest request = URLRequest.requestForName(name);
			if (request == null)
			{
				String url = MoxiSharedPreferences.getInstance().getString("webservice_url_portal_phone_setnickname", null);
				if (url != null)
				{
					try {
						// Form encoding turns a space into '+' and '&' into '%26', so the nickname
						// cannot split the query. The field now holds the encoded text, and on an
						// encoding error the raw nickname stays.
						_nickname = URLEncoder.encode(_nickname, "UTF-8");
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
					
					String fullURL = String.format("%s/1?nickname=%s&h_mid=%s", url, _nickname, _device.getUUID());
					URLRetryPolicy retry = new URLRetryPolicy(1, 90, 1, IURLRetryPolicy.URLRetryFallbackPolicy.URLRetryFallbackLinear);
					
					Log.d(TAG, "update url="+url);
					_request = new URLRequest(name, fullURL, (String) null, null, this, retry);
					MoxiAccount.activeAccount().addAuthentication(_request.getRequest(), false);
					// The executor is shut down after each submit below, so a later call needs a
					// fresh one.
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
					_executorOnNetwork.shutdown();
				}
			}
		}
	}
}
