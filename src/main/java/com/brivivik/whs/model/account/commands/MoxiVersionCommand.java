/*
 * Asks a device for its software version over HTTP and reports the result to a listener. The IP
 * comes from setIP, or else from the attached device. The URL is the "MoxiVersionURL" preference
 * template with that IP filled in. A parsed reply passes entity.sw_version to the listener, and
 * any failure passes an empty string. The query blocks, so on Android it must run off the main
 * thread, as SendMoxiVersionCommandAsync does.
 */
package com.brivivik.whs.model.account.commands;

import android.util.Log;

import com.brivivik.whs.app.MoxiSharedPreferences;
import com.brivivik.whs.model.account.IMoxi;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class MoxiVersionCommand implements IMoxiVersionCommand{

	
	public interface OnBlockChangeListener{
		public void onBlockChange(String swVersion);
	}
	private IMoxi _moxi;
	private String _ip;
	/**
	 * setBlockChangeListener must be called before sendInfoQuery, since both the success and the
	 * failure paths call this listener.
	 */
	private OnBlockChangeListener _block;
	
	private static String TAG = MoxiVersionCommand.class.getSimpleName();
		
	public boolean sendInfoQuery() 
		{
		boolean success = false;
	    String ip = _ip;
	    HttpURLConnection urlConnection = null;
	    try {
			if(ip==null){
				ip = _moxi.getIpAddress();
			}
			
		    // When no IP is known, the method returns false without calling the listener.
		    if (ip != null) {
			    	String base = getBase();
			    	String URL = String.format(base, ip);
					URL url = new URL(URL);
					urlConnection = (HttpURLConnection) url.openConnection();
					urlConnection.setReadTimeout(5000);
					urlConnection.setConnectTimeout(5000);
					BufferedReader in = new BufferedReader(new InputStreamReader(
							urlConnection.getInputStream()));
					String inputLine;
					StringBuffer response = new StringBuffer();

					while ((inputLine = in.readLine()) != null) {
						response.append(inputLine);
					}
					in.close();
					// The result is true only when the body parsed as JSON with entity.sw_version.
					success = handleResponse(response.toString());
			    }
			
		}catch (SocketTimeoutException ex){
			// Timeouts, malformed URLs and other I/O errors all end in the listener getting an
			// empty version, and the method returns false.
			handleError();
		}catch (MalformedURLException ex) {
			handleError();
		}catch (IOException ex) {
			handleError();
		}finally{
			if(urlConnection!=null){
				urlConnection.disconnect();
			}
		}
	    
	    
	    return success;
	}



	/**
	 * Reads entity.sw_version from the JSON response and passes it to the listener.
	 * @param string JSON response
	 * @return false if the response could not be parsed
	 */
	private boolean handleResponse(String string) {
		boolean success = true;
		// On a parse failure the listener still receives this empty string while the method
		// returns false.
		String swVersion = "";
		try {
			JSONObject StringToJSONObject = new JSONObject(string);
			JSONObject entityJSONObject = StringToJSONObject.getJSONObject("entity");
			swVersion = entityJSONObject.getString("sw_version");
			
		} catch (JSONException e) {
			success = false;
		}
		Log.i(TAG, "Received _ip : " + _ip  + " swVersion : " + swVersion  );		
		Log.i(TAG, string);
		_block.onBlockChange(swVersion);	
		return success;
	}

	private void handleError() {
		_block.onBlockChange("");
		Log.w(TAG, _ip + " did not returned sw_version");
	}

	
	private String getBase() {		
		return MoxiSharedPreferences.getInstance().getString("MoxiVersionURL", "");		
	}
	
	public void setIP(String ip) {
		_ip = ip;
	}
	
	public void setBlockChangeListener(OnBlockChangeListener block){
		_block = block;
	}


}
