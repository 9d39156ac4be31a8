/*
 * Response delegate that only logs that a response arrived; it reads nothing from the request
 * delegate it is given.
 */
package com.brivivik.whs.model.account.commands;

import android.util.Log;

import com.brivivik.whs.util.network.IURLRequestDelegate;
import com.brivivik.whs.util.network.IURLResponseDelegate;

public class TermsOfServiceResponseDelegate implements IURLResponseDelegate 
{
	private static final String TAG = TermsOfServiceResponseDelegate.class.getSimpleName();
	
	@Override
	public void handleResponse(IURLRequestDelegate response)
	{
		Log.d(TAG, "handleResponse");
	}
}
