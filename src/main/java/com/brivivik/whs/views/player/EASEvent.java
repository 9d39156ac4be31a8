package com.brivivik.whs.views.player;

/**
 * An Emergency Alert System event reported by the streaming service: a message to show, or a
 * forced tune to a channel, for a duration in seconds (0 = until stopped).
 */
public class EASEvent {
	public int type;
	public int id;
	public int priority;
	public String message;
	public String channel;
	public long duration;
}
