package com.brivivik.whs.model.account.commands;

/**
 * Told how a local command ended.
 */
public interface ILocalCommandDelegate {
    void handleLocalCommandSuccess();
    void handleLocalResponseError(int errorCode);
    void handleLocalHttpResponseError(int responseCode);
}
