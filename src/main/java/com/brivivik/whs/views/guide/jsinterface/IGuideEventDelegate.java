package com.brivivik.whs.views.guide.jsinterface;

import android.app.Activity;
import android.view.View;
import android.webkit.WebView;

/**
 * Receives the events of the native guide, to pass them on (for example to the scripted page
 * named by setHandler).
 */
public interface IGuideEventDelegate {

	void setup(Activity activity, WebView webView);
	void setHandler(String handler);

	/**
	 * @param exception null when the EPG loaded, else the failure
	 */
	void epgSQLiteLoaded(String version, Exception exception);

	/**
	 * @return true if the press was handled
	 */
	boolean showingPressed(View showingView, int showingId, boolean locked);

	void guideStartDate(long startDate);
	void guideEndDate(long endDate);
	void guideCurrentDate(long currentDate);
	void currentDateUpdated(long currentDate);

	void favoriteChannelAdded(int channelId);
	void favoriteChannelRemoved(int channelId);
	void hiddenChannelAdded(int channelId);
	void hiddenChannelRemoved(int channelId);
}
