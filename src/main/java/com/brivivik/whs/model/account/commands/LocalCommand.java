/*
 * Holds one command for the local device: its request URL, form post data, and whether success
 * should be reported. When key is set, getRequest rebuilds the URL from a preference template and
 * the device's IP address; otherwise it returns the stored request.
 */
package com.brivivik.whs.model.account.commands;

import com.brivivik.whs.app.MoxiSharedPreferences;
import com.brivivik.whs.model.account.IMoxi;

public class LocalCommand implements ILocalCommand {
	
	private String key;
	private String _request;
	private String _postData;
	private boolean _showSuccess;

	public String getRequest(IMoxi moxi) {
		if(key != null){
			// The key is its own default, so when no preference exists the key itself is used as
			// the format template.
			String url = MoxiSharedPreferences.getInstance().getString(key, key);
			String ip = moxi.getIpAddress();
	        _request =  String.format(url, ip, url);
		}
		return _request;
	}
	
	public void setRequest(String request){
		_request = request;
	}

	public String getPostData() {
		return _postData;
	}

	public void setPostData(String data) {
		_postData = data;
	}
	
	public boolean showSuccess() {
		return _showSuccess;
	}
	
	public void setShowSuccess(boolean value) {
		_showSuccess = value;
	}
}
