package com.brivivik.whs.model.message;

import com.brivivik.whs.model.account.IMoxiAccount;

/**
 * Owner of a message queue (an account or a device): names the message endpoints and hears of
 * queue state changes.
 */
public interface IMessageReceiver {
    String getMessageTo();
    String getMessageFrom();
    IMessageManager getMessageQueue();
    void messageQueueStateChanged();
    IMoxiAccount getAccount();
}
