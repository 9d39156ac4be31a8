package com.brivivik.whs.util.commands;

/**
 * Sends a remote control "goto" to the active device.
 */
public interface IGotoCommand {
    boolean sendRemoteControlGoto(String data);
}
