/*
 * Reads the body of a 200 response into a byte array that getBuffer exposes, then passes the
 * response on to the parent's handling. If reading the body throws, the exception becomes an error
 * with code -1 and goes to handleError instead of the parent's response handling.
 */
package com.brivivik.whs.util.network;

import android.util.Log;

import com.brivivik.whs.app.IMoxiError;
import com.brivivik.whs.app.MoxiError;

import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.util.EntityUtils;

public class URLDataDelegate extends URLRequestDelegate implements IURLDataDelegate
{
    private static final String TAG = URLDataDelegate.class.getSimpleName();

	protected byte[] _buffer = null;

	public URLDataDelegate(IURLResponseDelegate responseDelegate)
	{
		super(responseDelegate);
	}

	public URLDataDelegate(IURLResponseDelegate responseDelegate, List<NameValuePair> parameters)
	{
		this(responseDelegate);
		_parameters = parameters;
	}

	public void handleResponse(HttpResponse response)
	{
	    Log.i(TAG, "handle response (Data): " + response.getStatusLine().getStatusCode());

		IMoxiError error = null;
		// The buffer is cleared on every call, so a non-200 response or a retried attempt never
		// exposes bytes from an earlier response.
		_buffer = null;

		if(response.getStatusLine().getStatusCode() == 200)
		{
			try
			{
				HttpEntity entity = response.getEntity();
				_buffer = EntityUtils.toByteArray(entity);
			}
			catch(Exception e)
			{
				e.printStackTrace();
				error = new MoxiError(-1, e.getLocalizedMessage());
			}
		}
		if(error != null)
		{
			handleError(error);
		}
		else
		{
			super.handleResponse(response);
		}
	}

	public byte[] getBuffer() { return _buffer; }
}
