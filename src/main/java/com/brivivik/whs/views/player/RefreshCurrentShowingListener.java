package com.brivivik.whs.views.player;

import java.util.ArrayList;

/**
 * Receives the result of AsyncTaskRefreshShowing on the UI thread: the refreshed rows and the
 * end-time list, sorted by time.
 */
public interface RefreshCurrentShowingListener {
	void onRefreshShowings(ArrayList<InfoRefreshedShowing> listNewShowings, ArrayList<InfoEndTime> newTimeList);
}
