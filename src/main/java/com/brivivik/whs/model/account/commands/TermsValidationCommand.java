/*
 * Checks whether the terms of service for an operator code have changed and, when they have,
 * installs the new copy and flags that the user must accept it. sendTestForMso sends one
 * authenticated conditional request that carries the stored Last-Modified value. After the parent
 * class processes the reply, handleResponse compares the status and Last-Modified header, updates
 * shared preferences and moves the temporary terms file into place. It reports the outcome through
 * the listener set with setOnBlockChangeListener, and with no listener set the outcome is dropped.
 */
package com.brivivik.whs.model.account.commands;

import android.util.Log;

import com.brivivik.whs.app.MoxiSharedPreferences;
import com.brivivik.whs.model.account.MoxiAccount;
import com.brivivik.whs.util.network.IURLResponseDelegate;
import com.brivivik.whs.util.network.IURLRetryPolicy;
import com.brivivik.whs.util.network.URLFileDelegate;
import com.brivivik.whs.util.network.URLRequest;
import com.brivivik.whs.util.network.URLRetryPolicy;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

import org.apache.http.HttpResponse;

/*
 * Given the license content URL, we need to validate whether the content is stale, get the new 
 * version if required, and kick off an update flow.
 */
public class TermsValidationCommand extends URLFileDelegate
{	
	private static final String TAG = TermsValidationCommand.class.getSimpleName();
	private static final String LAST_MODIFIED_HEADER_KEY = "Last-Modified";

	private URLRequest _request;
    private ScheduledExecutorService _executorOnNetwork;
    private OnBlockChangeListener _block;
	
	public TermsValidationCommand(IURLResponseDelegate responseDelegate)
	{
		super(responseDelegate);
		_executorOnNetwork = Executors.newSingleThreadScheduledExecutor();
	}
	
	public interface OnBlockChangeListener
	{
		/*
		 * success = were the terms successfully acquired?
		 * prompt  = do we need to block and prompt the end user for terms acceptance?
		 */
		public void onBlockChange(boolean success, boolean prompt);
	}
	
	public void setOnBlockChangeListener(OnBlockChangeListener block)
	{
		_block = block;
	}
	
	private void block(boolean success, boolean prompt)
	{
		if (_block != null)
		{
			_block.onBlockChange(success,prompt);
		}
	}
	
	@Override
	public void handleResponse(HttpResponse response)
	{
		super.handleResponse(response);
		// A 304 counts as success here even when the parent has set an error.
		if (getError() != null && getStatusCode() != 304)
		{
			Log.i(TAG, String.format("failed to receive version validation data: %s",getError().getErrorString()));
			block(false,false);
		}
		else
		{
			Log.i(TAG, String.format("version validation HTTP code: %d",getStatusCode()));
			
			if (getStatusCode() == 304)
			{
				block(true,false);
			}
			else if (getStatusCode() == 200 && response.getHeaders(LAST_MODIFIED_HEADER_KEY) != null
					&& response.getHeaders(LAST_MODIFIED_HEADER_KEY).length > 0)
			{
				String lastModified = response.getHeaders(LAST_MODIFIED_HEADER_KEY)[0].getValue();
				String lastModifiedStored = MoxiSharedPreferences.getInstance().getString("mso_terms_of_service_last_modified", null);
				
				// Same date as stored means the installed copy is current, so there is no prompt;
				// a null stored value always falls through to install.
				if (lastModifiedStored != null && lastModified.equals(lastModifiedStored))
				{
					block(true,false);
				}
				else
				{
                    // The new date and the pending-acceptance flag are stored before the file
                    // copy, so they stay set even when the copy fails and the listener gets
                    // (false, false).
                    MoxiSharedPreferences.getInstance().putString("mso_terms_of_service_last_modified",lastModified);
					MoxiSharedPreferences.getInstance().putBoolean("pending_accept_mso_terms_of_use", true);
					
					// Now copy over the temp file to the correct file
					try {
						saveBufferAs(new File(tempEulaFilePath()), new File(eulaFilePath()));
						block(true,true);
					} catch (IOException e) {
						block(false,false);
					}
				}
			}
			else
			{
				// Any other status, such as a 200 without a Last-Modified header, is treated as
				// success with no prompt.
				block(true,false);
			}
		}
	}
    	
	public void sendTestForMso(String mso, String base)
	{
		if (base != null && mso != null)
		{
			String string = String.format("%s/1?mso=%s", base,mso);
			
			URLRetryPolicy retry = new URLRetryPolicy(0, 5, 1, IURLRetryPolicy.URLRetryFallbackPolicy.URLRetryFallbackLinear);
			_request = new URLRequest("TermsOfService", string.toString(), null, null, this, retry);
			
			// Setup if modified
			String lastModified = MoxiSharedPreferences.getInstance().getString("mso_terms_of_service_last_modified", null);
			if (lastModified != null)
			{
				_request.getRequest().addHeader("If-Modified-Since", lastModified);
			}
			else
			{
				// With no stored date, a date far in the past makes any server copy count as
				// modified, so a server that honours the header returns the content.
				_request.getRequest().addHeader("If-Modified-Since", "Sat, 01 Jan 00 00:00:00 GMT");
			}
			
			MoxiAccount.activeAccount().addAuthentication(_request.getRequest(), false);
			
			_executorOnNetwork.execute(new Runnable() {  
					@Override  
					public void run() {  
					    _request.start();
					}
				});
			// The executor is shut down after this one task and is not replaced, so a second call
			// on the same instance is rejected by the executor.
			_executorOnNetwork.shutdown();
			Log.d(TAG, "sent version validation status request to"+base);
		}
	}
	
	/**
	 * Absolute path of the installed terms file in the account directory; tempEulaFilePath gives
	 * the sibling file that the copy in handleResponse reads from.
	 */
	public static String eulaFilePath()
	{
		String filePath = MoxiAccount.filepath();
		File theObj = new File(filePath, "eulaMso.html");
		String path = theObj.getAbsolutePath();

		return path;	
	}
	
	public static String tempEulaFilePath()
	{
		String filePath = MoxiAccount.filepath();
		File theObj = new File(filePath, "tempEulaMso.html");
		String path = theObj.getAbsolutePath();

		return path;	
	}
}
