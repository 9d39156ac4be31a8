package com.brivivik.whs.model.message;

import com.brivivik.whs.app.IMoxiError;

import org.json.JSONTokener;

/**
 * An outgoing message to a device's web service.
 */
public interface IMWSOutgoingMessage extends IOutgoingMessage {

    /**
     * Handed the reply of a message that failed. Each method returns true when it dealt with the
     * reply; for processResponseToMessage, true selects the parsing alert.
     */
    interface MWSResponseDelegate {
        boolean processResponseToMessage(JSONTokener response, IMWSOutgoingMessage message);
        boolean processErrorForMessage(IMoxiError error, IMWSOutgoingMessage message);
    }
}
