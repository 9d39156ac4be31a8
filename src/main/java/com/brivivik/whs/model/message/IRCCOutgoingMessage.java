package com.brivivik.whs.model.message;

/**
 * An outgoing message to the portal, usually carrying an action that builds its XML and handles
 * the reply.
 */
public interface IRCCOutgoingMessage extends IOutgoingMessage {
    String getSubject();
    int getVersion();
    Object getXml();
    IExternalAction getAction();
}
