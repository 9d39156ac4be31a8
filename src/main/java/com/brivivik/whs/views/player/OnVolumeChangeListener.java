package com.brivivik.whs.views.player;

/**
 * Base class with a no-op callback; subclasses override it when needed.
 */
class OnVolumeChangeListener {

	/**
	 * volume has changed
	 * 
	 * @param volumeLevel
	 * @param volumeMax
	 */
	@SuppressWarnings("unused")
	public void onVolumeChanged(int volumeLevel, int volumeMax) {
		// nothing to do
	}
}
