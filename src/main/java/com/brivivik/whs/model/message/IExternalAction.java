package com.brivivik.whs.model.message;

import com.brivivik.whs.app.IMoxiError;

/**
 * An action sent to the portal in an outgoing message: it builds the message XML and evaluates and
 * handles the reply.
 */
public interface IExternalAction {
    String getActionXML();
    String getDescription();

    String getActionGroup();
    void setActionGroup(String group);

    /** Called before sending; false keeps the message from being sent. */
    boolean prepare();
    void revert();

    boolean isInvalid();
    void setInvalid(boolean value);

    IMoxiError evaluateResponse(IRCCIncomingMessage message);
    void handleResponse(IRCCIncomingMessage message);
}
