package com.brivivik.whs.model.account.commands;

/**
 * Tells a device to play a station or a recording.
 */
public interface IWatchCommand {
    boolean supportsProxiedWatchPlay();
    boolean canSendWatchPlay();
    void watch(Object tunable);
}
