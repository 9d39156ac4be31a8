package com.brivivik.whs.views.player;

/**
 * Base class with a no-op callback; subclasses override it when needed.
 */
class OnVolumeBarChangeListener {

	/**
	 * Change volume
	 * @param level
	 */
	@SuppressWarnings("unused")
	public void VolumeChanged(int level) {
		// nothing to do
	}
}
