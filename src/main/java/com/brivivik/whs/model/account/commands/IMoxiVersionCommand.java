package com.brivivik.whs.model.account.commands;

/**
 * Asks a device for its software version.
 */
public interface IMoxiVersionCommand {
    boolean sendInfoQuery();
}
