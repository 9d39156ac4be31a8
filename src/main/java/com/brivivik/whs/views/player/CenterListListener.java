package com.brivivik.whs.views.player;

/**
 * Receives the result of AsyncTaskCenterList on the UI thread.
 */
public interface CenterListListener {
	void onGetPositionToCenter(InfoCenter infoCenter);
}
