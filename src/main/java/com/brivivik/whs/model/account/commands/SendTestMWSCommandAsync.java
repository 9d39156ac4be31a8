/*
 * Wraps an ITestMWSCommand in an AsyncTask so its sendTest runs off the UI thread; the string
 * parameters and the test's boolean result are ignored.
 */
package com.brivivik.whs.model.account.commands;

import android.os.AsyncTask;

public class SendTestMWSCommandAsync extends AsyncTask<String, Void, Object[]> 
{
	private ITestMWSCommand _command;
	
	public SendTestMWSCommandAsync(ITestMWSCommand command)
	{
		_command = command;
	}
	
	@Override
	protected Object[] doInBackground(String... params) 
	{
		_command.sendTest();
		return null;
	}
}
