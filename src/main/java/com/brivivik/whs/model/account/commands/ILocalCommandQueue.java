package com.brivivik.whs.model.account.commands;

/**
 * Queue of local commands sent one at a time.
 */
public interface ILocalCommandQueue {
    boolean sendLocalCommand(ILocalCommand command);
    boolean sendCommand(ILocalCommand command);
}
