/*
 * Forwards guide events to JavaScript in a WebView. Each event is turned into a call named handler
 * + "." + event name, with its values as strings, and is run on the activity's UI thread. Nothing
 * is sent until setHandler provides a handler name. setup must come first so that the activity and
 * WebView exist when a callback fires.
 */
package com.brivivik.whs.views.guide.jsinterface;

import android.app.Activity;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;

import java.util.Calendar;
import java.util.GregorianCalendar;

public class DreamGalleryGuideEventDelegate implements IGuideEventDelegate {
	
	private static final String TAG = DreamGalleryGuideEventDelegate.class.getSimpleName();
	private Activity _activity;
	private Calendar currentDateTime;
	private String _handler;
	private WebView _webView;
	
	DreamGalleryGuideEventDelegate() {
		
	}

	@Override
    public void setup(Activity activity, WebView webView) {	
		_activity = activity;
	    _webView = webView;
    }

	@Override
	public void epgSQLiteLoaded(String configurationId, Exception ex) {
		
		if (ex == null) {
			Log.d(TAG, "epgSQLiteLoaded " + configurationId);
			GuideControlFactory.getGuideControl().epgSQLiteLoaded();
			// The guide control is told first, so the schedule flags are updated before the page
			// hears of the load.
			handleCallback("epgSQLiteLoaded", configurationId);
		} else {
			Log.e(TAG, "epgSQLiteLoaded " + configurationId, ex);
			// On failure the page gets the same event with the error message as an extra argument.
			handleCallback("epgSQLiteLoaded", configurationId, ex.getMessage());
		}
	}

	@Override
	public boolean showingPressed(View view, int scheduleRow, boolean storedNow) {
		
		handleCallback("showingPressed", String.valueOf(scheduleRow));
		return true;
	}
	
	private void handleCallback(String funcName, String... data) {
		if (_handler != null) {
			// The JavaScript call is run on the UI thread, because the WebView must be used from
			// there.
			_activity.runOnUiThread(new JavascriptCallbackExecutorThread(
					_webView, _handler + "." + funcName, data));
		}
	}

	@Override
	public void guideStartDate(final long startDate) {
		handleCallback("startDate", String.valueOf(startDate));
	}

	@Override
	public void guideEndDate(long endDate) {
		handleCallback("endDate", String.valueOf(endDate));
	}

	@Override
	public void guideCurrentDate(long currentDate) {
		handleCallback("currentDate", String.valueOf(currentDate));
	}

	@Override
    public void currentDateUpdated(long currentTimeInMilliseconds) {
		// The first call always reports the time and stores it as the reference.
		if (currentDateTime == null) {
			currentDateTime = new GregorianCalendar();
			currentDateTime.setTimeInMillis(currentTimeInMilliseconds);
			handleCallback("currentDateUpdated", String.valueOf(currentTimeInMilliseconds));
		} else {
			Calendar newTime = new GregorianCalendar();
			newTime.setTimeInMillis(currentTimeInMilliseconds);
			// Later calls report only when the day of month or the month changes; for example,
			// going from 23:59 on the 5th to 00:01 on the 6th fires the event, while later times
			// on the 6th do not.
			if (newTime.get(Calendar.DAY_OF_MONTH) != currentDateTime.get(Calendar.DAY_OF_MONTH) || newTime.get(Calendar.MONTH) != currentDateTime.get(Calendar.MONTH)) {
				currentDateTime.setTimeInMillis(currentTimeInMilliseconds);
				
				handleCallback("currentDateUpdated", String.valueOf(currentTimeInMilliseconds));
			}
		}
    }

	@Override
	public void favoriteChannelAdded(int channelId) {
		
		handleCallback("favoriteChannelAdded", String.valueOf(channelId));
	}

	@Override
	public void favoriteChannelRemoved(int channelId) {
		
		handleCallback("favoriteChannelRemoved", String.valueOf(channelId));
	}
	
	@Override
	public void hiddenChannelAdded(int channelId) {
		handleCallback("hiddenChannelAdded", String.valueOf(channelId));
	}

	@Override
	public void hiddenChannelRemoved(int channelId) {
		handleCallback("hiddenChannelRemoved", String.valueOf(channelId));
	}
	
	@Override
	public void setHandler(String handler) {
		_handler = handler;
	}
}
