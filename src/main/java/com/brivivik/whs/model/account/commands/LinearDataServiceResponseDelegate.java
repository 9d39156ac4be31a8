/*
 * Response delegate for the linear data service that only logs that a response arrived, without
 * reading its status or body.
 */
package com.brivivik.whs.model.account.commands;

import android.util.Log;

import com.brivivik.whs.util.network.IURLRequestDelegate;
import com.brivivik.whs.util.network.IURLResponseDelegate;

public class LinearDataServiceResponseDelegate implements IURLResponseDelegate {
	private static final String TAG = LinearDataServiceResponseDelegate.class.getSimpleName();

	@Override
	public void handleResponse(IURLRequestDelegate response) {
		Log.d(TAG, "handleResponse");
		
	}

		
}
