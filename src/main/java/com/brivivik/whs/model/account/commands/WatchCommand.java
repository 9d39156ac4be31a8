/*
 * Builds the URL and form body that make a device play a recording or a live channel, then sends
 * them either straight to the device or through the portal's proxy. watch chooses proxied mode and
 * turns the tunable into a recording or a station. It then calls the matching remote overload,
 * which asks MWSWatchURL for the base URL when MWS playback applies. The result is sent only while
 * the device is active, and all URL templates and form keys come from shared preferences.
 */
package com.brivivik.whs.model.account.commands;

import android.text.TextUtils;
import android.util.Log;

import com.brivivik.whs.app.IMoxiSharedPreferences;
import com.brivivik.whs.app.MoxiSharedPreferences;
import com.brivivik.whs.model.account.IMoxi;
import com.brivivik.whs.model.dvr.recordings.DVRShowRecording;
import com.brivivik.whs.model.dvr.recordings.IDVRShowRecording;
import com.brivivik.whs.model.guide.protocols.IShowingBase;
import com.brivivik.whs.model.guide.protocols.IStationBase;
import com.brivivik.whs.util.logging.LogManager;

public class WatchCommand implements IWatchCommand 
{
	private static final String TAG = WatchCommand.class.getSimpleName();
	private IMoxi _moxi;
	
	public WatchCommand(IMoxi moxi)
	{
		_moxi = moxi;
	}
	
	@Override
	public boolean supportsProxiedWatchPlay()
	{
		// Proxying requires mobile_mp_supported; once that is on, mobile_watchplay_proxied
		// defaults to true.
		if (MoxiSharedPreferences.getInstance().getBoolean("mobile_mp_supported", false))
		{
			return MoxiSharedPreferences.getInstance().getBoolean("mobile_watchplay_proxied", true);
		}
		return false;
    }	

	@Override
	public boolean canSendWatchPlay() 
	{
		return (supportsProxiedWatchPlay() || (_moxi != null && _moxi.getIpAddress() != null));
	}

	public String MWSWatchURL(boolean proxied)
    {
		String string;
        IMoxiSharedPreferences prefs = MoxiSharedPreferences.getInstance();

        if (proxied)
        {
            // mwsproxybase is a format template filled with the portal MWS URL and then the device
            // identity; mwslocalbase takes only the device IP.
            String portalMWS = prefs.getString("webservice_url_portal_mws", "");
            String mwsproxybase = prefs.getString("mwsproxybase", "");
            string = String.format(mwsproxybase, portalMWS, _moxi.getIdentity());
        }
        else
        {
            String mwslocalbase = prefs.getString("mwslocalbase", "");
            string = String.format(mwslocalbase, _moxi.getIpAddress());
        }

        if (LogManager.isDebug())
        {
        	Log.d(TAG, "Watch url:"+string.toString());
        }
        return string.concat(prefs.getString("mwswatchpath", ""));
    }
	
	public String[] remote(boolean proxied, IDVRShowRecording showRecording)
	{
		IMoxiSharedPreferences prefs = MoxiSharedPreferences.getInstance();
		String string;
        String postBody = null;
        
        // Recordings gate on canSendWatchPlay, which can pass on a device IP alone, while stations
        // check isLocalMWSEnabled. Without MWS, the fallback builds a recorded-TV URL from the
        // program's TMS id and returns a null post body.
        if (canSendWatchPlay())
        {
        	String postBodyKey = "recordedtvmwspostbody_key";
	        String postBodyValue = "recordedtvmwspostbody_value";
	
	        // The body is key=value, with the value template filled with the recording identity
	        // twice and then HTML-escaped.
	        postBody = String.format("%s=%s",	prefs.getString(postBodyKey, ""),
	        		 			 	 			TextUtils.htmlEncode(String.format(prefs.getString(postBodyValue, ""), 
	        		 												   			showRecording.getIdentity(), 
	        		 												   			showRecording.getIdentity())));
	                 
	        string = MWSWatchURL(proxied);
	        // The separator before play_from_bookmark is the literal text '&amp;', not a bare
	        // ampersand.
	        string = String.format("%s?%s&amp;play_from_bookmark=true", string, postBody);
        }
        else
        {
        	String recordedTvURL = prefs.getString("recordedtvurl", "");
            string = String.format(recordedTvURL, showRecording.getShowing().getProgram().getTmsid());
        }
        
		return new String[] {string, postBody};
	}
	
	public String[] remote(boolean proxied, IStationBase stationBase)
	{
		IMoxiSharedPreferences prefs = MoxiSharedPreferences.getInstance();
		String string;
        String postBody = null;

		if ((_moxi.isLocalMWSEnabled() || supportsProxiedWatchPlay()))
        {
        	String postBodyKey = "livetvmwspostbody_key";
	        String postBodyValue = "livetvmwspostbody_value";
	
	        postBody = String.format("%s=%s",	prefs.getString(postBodyKey, ""),
	        		 			 	 			TextUtils.htmlEncode(String.format(prefs.getString(postBodyValue, ""), 
	        		 												   			stationBase.getMajorChannelNumber(), 
	        		 												   			stationBase.getMinorChannelNumber())));
	
	        string = MWSWatchURL(proxied);
	        string = String.format("%s?%s", string, postBody);
        }
        else
        {
        	String liveTvURL = prefs.getString("livetvurl", "");
            // The fallback URL takes only the device IP and the major channel, and the post body
            // stays null.
            string = String.format(liveTvURL, _moxi.getIpAddress(), stationBase.getMajorChannelNumber());
        }

		return new String[] {string, postBody};
	}
	
	@Override
	public void watch(Object tunable) 
	{
		// Example: mobile_mp_supported true, mobile_watchplay_proxied unset and local MWS off give
		// proxied true; with local MWS on it is false even when the proxy is supported.
		boolean proxied = supportsProxiedWatchPlay() && _moxi.isLocalMWSEnabled() == false;
		String urlString, postBody;
		
		// The check tests the concrete class but the cast is to the interface. A showing is
		// swapped for its station, and any other object must be an IStationBase or the cast
		// throws.
		if (tunable instanceof DVRShowRecording)
		{
			String[] results = remote(proxied, (IDVRShowRecording) tunable);
			urlString = results[0];
			postBody = results[1];
		}
		else
		{
			if (tunable instanceof IShowingBase)
			{
				tunable = ((IShowingBase) tunable).getStation();
			}
			
			String[] results = remote(proxied, (IStationBase) tunable);
			urlString = results[0];
			postBody = results[1];
		}
		
		if (_moxi.isActive())
		{
	        if (proxied)
	        {
	        	// While the device is syncing or the message queue holds a settings.get message,
	        	// the proxied command is not queued, and an alert naming the device is shown
	        	// instead.
	        	if (!_moxi.getSyncing() && _moxi.getMessageQueue().messageForName("settings.get") == null)
				{
					_moxi.getMessageQueue().message("mws_watchplay", 
							"mws_remotecontrol", 
							urlString, 
							postBody, 
							"application/x-www-form-urlencoded", 
							"watch",
							null,
							_moxi.getCommandRetryPolicy(), 
							true, 
							false,
							true);
				}
				else
				{
					MoxiSharedPreferences.displayAlert("alert_proxied_watchplay_blocked", null, _moxi.getName());
				}
	        }
	        else
	        {
	        	_moxi.sendCommand(urlString, postBody, false);
	        }
		}
	}
}
