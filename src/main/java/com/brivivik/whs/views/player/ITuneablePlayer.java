package com.brivivik.whs.views.player;

/**
 * A player that can be tuned to a channel from the player's controls.
 */
public interface ITuneablePlayer {
	/**
	 * @param showingId the showing picked on that channel, or null
	 */
	void tuneToChannel(int majorChannelNumber, String showingId);
}
