/*
 * Runs a version query on an AsyncTask background thread; the parameters and return value are
 * unused, so results arrive only through the command's listener.
 */
package com.brivivik.whs.model.account.commands;

import android.os.AsyncTask;

public class SendMoxiVersionCommandAsync extends AsyncTask<String, Void, Object[]> {

	private IMoxiVersionCommand _command ;
	
	public SendMoxiVersionCommandAsync(IMoxiVersionCommand command){
		_command = command;
	}
	
	@Override
	protected Object[] doInBackground(String... params) {
		_command.sendInfoQuery();
		return null;
	}

}
