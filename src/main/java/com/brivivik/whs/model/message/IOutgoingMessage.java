/*
 * Declares the life cycle of a queued message (send, cancel, wasSent), its names and ids, its
 * owning queue and request, and its flags for cancelling and ignoring errors.
 */
package com.brivivik.whs.model.message;

import com.brivivik.whs.util.network.IURLRequest;

/**
 * A message waiting in, or sent from, a message queue.
 */
public interface IOutgoingMessage {
    void send();
    void cancel();
    boolean wasSent();

    String getName();
    String getGroup();
    String getTransactionID();
    String getUserDescription();
    IMessageManager getQueue();
    IURLRequest getRequest();

    void setCancelable(boolean flag);
    boolean isIgnoreErrors();
    void setIgnoreErrors(boolean ignore);
    boolean isCancelOnHalt();
}
