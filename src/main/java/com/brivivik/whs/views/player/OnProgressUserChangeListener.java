package com.brivivik.whs.views.player;

/**
 * Listener for custom seek bar
 * 
 * 
 */
class OnProgressUserChangeListener {

	/**
	 * Change progress
	 * 
	 * @param sb
	 * @param progress
	 * @param fromUser
	 */
	@SuppressWarnings("unused")
	public void onProgressChanged(CustomSeekBar sb, long progress, boolean fromUser) {
		// nothing to do
	}

	/**
	 * Start progress update
	 */
	public void onStartProgressUpdate() {
		// nothing to do
	}

	/**
	 * Stop progress update
	 */
	@SuppressWarnings("unused")
	public void onStopProgressUpdate(long progress) {
		// nothing to do
	}
}
