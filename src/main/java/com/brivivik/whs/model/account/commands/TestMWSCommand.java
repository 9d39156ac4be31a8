/*
 * Probes a device's HTTP endpoint to learn whether it offers MWS and reports the answer through a
 * listener. sendTest uses the address set by setIP, or else the one from the IMoxi, and fills it
 * into the URL template stored under testmwsurl. It reads the whole body and hands it to
 * handleResponse, which parses it as JSON. Timeout, URL and I/O errors go to handleError instead.
 * The listener must be set before sendTest, because both paths call it without a null check.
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

public class TestMWSCommand implements ITestMWSCommand
{
	private static String TAG = TestMWSCommand.class.getSimpleName();
	
	private String _ip;
	private IMoxi _moxi;
	
	public interface OnBlockChangeListener
	{
		/*
		 * ip = ip address of moxi
		 * success = do we support mws?
		 */
		public void onBlockChange(String ip, boolean success);
	}
	private OnBlockChangeListener _block;
	
	private String getBase()
    {
    	return MoxiSharedPreferences.getInstance().getString("testmwsurl", null);
    }
	
	@Override
	public boolean sendTest()
	{
		boolean success = false;
		
		HttpURLConnection con = null;
	
        try 
        {
    		// If no address is found, nothing is sent, the listener is not called and false is
    		// returned.
    		String ip = null;
    		
    		if (_ip != null)
    		{
    			ip = _ip;
    		}
    		else
    		{
    			ip = _moxi.getIpAddress();
    		}
    		
    		if (ip != null)
    		{
		        String base = getBase();
		        URL url = new URL(String.format(base, ip));
		        con = (HttpURLConnection) url.openConnection();
		        // Five-second limits on both connect and read, so a silent device fails through
		        // SocketTimeoutException.
		        con.setReadTimeout(5000); 
		        con.setConnectTimeout(5000);
		        BufferedReader in = new BufferedReader(new InputStreamReader(con.getInputStream()));
		        String inputLine;
		        StringBuffer response = new StringBuffer();
		      
		        while ((inputLine = in.readLine()) != null) 
		        {
		            response.append(inputLine);
		        }
		        in.close();
		      
		        Log.i(TAG,"Send MWS test : "+ip);
		        
		        success = handleResponse(response.toString());
    		}
        }
        catch (SocketTimeoutException e)
        {
        	handleError();
        }
        catch (MalformedURLException e) 
        {
        	handleError();
		} 
        catch (IOException e) 
        {
        	handleError();
		}
        finally
        {
        	if (con != null)
        	{
        		con.disconnect();
        	}
        }
		
        return success;
	}
	
	private boolean handleResponse(String data)
	{
		boolean success = true;
		String mws_version = null;
		String mws_implementation = null;
		String mws_title = null;
		String mws_uri = null;
		
		try 
		{
			// getString throws on a missing key, so the fields fill in order until the first
			// missing one. For example, an entity with mws_version and mws_implementation but no
			// mws_title gives the listener a supported result while this method returns false.
			JSONObject json = new JSONObject(data);
			JSONObject jEntity = json.getJSONObject("entity");
			mws_version = jEntity.getString("mws_version");
			mws_implementation = jEntity.getString("mws_implementation");
			mws_title = jEntity.getString("mws_title");
			mws_uri = jEntity.getString("mws_uri");
		} 
		catch (JSONException e) 
		{
			success = false;
		} 
		
		// Logs and reports _ip, which is null when the address came from the IMoxi.
		Log.i(TAG,"Received MWS test data : "+_ip);
		Log.i(TAG, data);
		
		if (mws_implementation == null && mws_title == null && mws_version == null && mws_uri == null)
		{
			_block.onBlockChange(_ip, false);
			Log.i(TAG,_ip+" does not support MWS");
		}
		else
		{
			_block.onBlockChange(_ip, true);
			Log.i(TAG,_ip+" supports MWS");
		}
		
		return success;
	}

	private void handleError() 
	{
		_block.onBlockChange(_ip, false);
		Log.i(TAG,_ip+" does not support MWS");
	}
	
	@Override
	public void setIP(String ip)
	{
		_ip = ip;
	}
	
	@Override
	public void setBlockChangeListener(OnBlockChangeListener block)
	{
		_block = block;
	}
}
