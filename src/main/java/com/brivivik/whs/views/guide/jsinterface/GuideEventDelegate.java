/*
 * Forwards guide events to a JavaScript handler object in a WebView. Each event becomes a call to
 * handler.methodName with string arguments, posted to the activity's UI thread. A single shared
 * instance holds the activity, WebView and handler name, which are set through setup and
 * setHandler. Until a handler is set, every event is dropped without notice.
 */
package com.brivivik.whs.views.guide.jsinterface;

import android.app.Activity;
import android.view.View;
import android.webkit.WebView;

import java.util.Calendar;
import java.util.GregorianCalendar;

public class GuideEventDelegate implements IGuideEventDelegate {

	private static GuideEventDelegate instance;
	private Activity _activity;
	private WebView _webView;
	private String _handler;
	private Calendar currentDateTime;
	
	private GuideEventDelegate() {
		
	}
	
	@Override
	public void setup(Activity activity, WebView webView) {
		_activity = activity;
		_webView = webView;
	}

	public static GuideEventDelegate getInstance() {
		if (instance == null) {
			instance = new GuideEventDelegate();
		}
		return instance;
	}
	
	@Override
	public void epgSQLiteLoaded(String version, Exception exception) {
		// On success the guide control is told first, then JavaScript gets the version alone. On
		// failure JavaScript gets the version plus the exception message as a second argument.
		if (exception == null) {
			GuideControlFactory.getGuideControl().epgSQLiteLoaded();
			this.handleCallback("epgSQLiteLoaded", version);
		} else {
			this.handleCallback("epgSQLiteLoaded", version, exception.getMessage());
		}
	}

	@Override
	public boolean showingPressed(View showingView, int showingId, boolean locked) {
		this.handleCallback("showingPressed", String.valueOf(showingId));
		// Returns true in every case after forwarding the id to JavaScript.
		return true;
	}
	
	private void handleCallback(String methodName, String... params) {
		if (_handler != null) {
			// setup must have run before a handler is set, because the activity is dereferenced
			// here. runOnUiThread is used because WebView calls must happen on the UI thread.
			_activity.runOnUiThread(new JavascriptCallbackExecutorThread(_webView, _handler + "." + methodName, params));
		}
	}

	@Override
	public void guideStartDate(long startDate) {
		this.handleCallback("startDate", String.valueOf(startDate));	
	}

	@Override
	public void guideEndDate(long endDate) {
		this.handleCallback("endDate", String.valueOf(endDate));	
	}

	@Override
	public void guideCurrentDate(long currentDate) {
		this.handleCallback("currentDate", String.valueOf(currentDate));
	}
	@Override
	public void currentDateUpdated(long currentDate) {
		// Reports only when the calendar day changes. The first value always goes through; later
		// ones go through only if the day of month or month differs from the stored one. For
		// example, 23:59 followed by 00:01 the next day fires, while 09:00 followed by 18:00 the
		// same day does not.
		if (currentDateTime == null) {
			currentDateTime = new GregorianCalendar();
			currentDateTime.setTimeInMillis(currentDate);
			this.handleCallback("currentDateUpdated", String.valueOf(currentDate));
		} else {
			Calendar newDate = new GregorianCalendar();
			newDate.setTimeInMillis(currentDate);
			if (newDate.get(Calendar.DAY_OF_MONTH) != currentDateTime.get(Calendar.DAY_OF_MONTH) ||
					newDate.get(Calendar.MONTH) != currentDateTime.get(Calendar.MONTH)) {
				currentDateTime.setTimeInMillis(currentDate);
				this.handleCallback("currentDateUpdated", String.valueOf(currentDate));
			}
		}

	}
	
	@Override
	public void favoriteChannelAdded(int channelId) {
		this.handleCallback("favoriteChannelAdded", String.valueOf(channelId));
	}

	@Override
	public void favoriteChannelRemoved(int channelId) {
		this.handleCallback("favoriteChannelRemoved", String.valueOf(channelId));		
	}

	@Override
	public void hiddenChannelAdded(int channelId) {
		this.handleCallback("hiddenChannelAdded", String.valueOf(channelId));					
	}

	@Override
	public void hiddenChannelRemoved(int channelId) {
		this.handleCallback("hiddenChannelRemoved", String.valueOf(channelId));	
	}
	
	@Override
	public void setHandler(String handler) {
		_handler = handler;
	}

}
