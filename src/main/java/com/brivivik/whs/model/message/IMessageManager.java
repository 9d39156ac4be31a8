package com.brivivik.whs.model.message;

import com.brivivik.whs.util.network.IURLRequest;
import com.brivivik.whs.util.network.IURLResponseDelegate;
import com.brivivik.whs.util.network.IURLRetryPolicy;

import java.util.concurrent.LinkedBlockingDeque;

/**
 * Queue of outgoing messages of one receiver (an account or a device), sent one at a time.
 */
public interface IMessageManager {

    IMessageReceiver getReceiver();
    LinkedBlockingDeque<IOutgoingMessage> getQueue();
    IOutgoingMessage getActiveMessage();
    IOutgoingMessage messageForName(String name);

    void removeMessage(IOutgoingMessage message);
    IOutgoingMessage removeMessageForRequest(IURLRequest request, boolean onErrorOnly);
    void cancelMessages(boolean permanent);
    void cancelMessagesInGroup(String msgGroup);

    void setNotificationReceiverEnabled(boolean enabled);
    void setSuspended(boolean flag);
    boolean isHalted();
    boolean isCancelled();

    /** Queues a portal message with a body. */
    void message(String name, String subject, int auditID, String bodyDict, IURLResponseDelegate delegate,
            String desc, IURLRetryPolicy retries, boolean prior, boolean cancel, boolean ignoreErrors);

    /** Queues a portal message built by an action, sent to url; null when the queue is cancelled. */
    IRCCOutgoingMessage message(String name, String subject, int auditID, String url, IExternalAction extAction,
            IURLResponseDelegate delegate, IURLRetryPolicy retries, boolean prior, boolean cancel);

    /** Queues a portal message built by an action; null when the queue is cancelled. */
    IRCCOutgoingMessage message(String name, String subject, int auditID, IExternalAction extAction,
            IURLResponseDelegate delegate, IURLRetryPolicy retries, boolean prior, boolean cancel);

    /** Queues a device web service message. */
    void message(String name, String group, String methodUrl, String body, String bodyType, String userDescription,
            IMWSOutgoingMessage.MWSResponseDelegate delegate, IURLRetryPolicy retries, boolean prior,
            boolean ignoreErrors, boolean cancelOnHalt);
}
