package com.brivivik.whs.model.account.commands;

/**
 * Probes whether a device answers web service requests on the local network.
 */
public interface ITestMWSCommand {
    boolean sendTest();
    void setIP(String ip);
    void setBlockChangeListener(TestMWSCommand.OnBlockChangeListener block);
}
