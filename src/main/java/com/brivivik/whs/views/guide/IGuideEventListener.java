package com.brivivik.whs.views.guide;

/**
 * Receives the guide reload and activation events.
 */
public interface IGuideEventListener
{
	void guideReloadChannelList();

	void guideReloadChannels();

	/**
	 * @param forcePositionReset true to scroll the guide back to now
	 */
	void guideReloadAll(boolean forcePositionReset);

	void guideActivate();
}
