package com.brivivik.whs.model.message;

import com.brivivik.whs.app.IMoxiError;

import java.text.SimpleDateFormat;

/**
 * A reply from the portal, parsed from its XML and tied to the outgoing message it answers.
 */
public interface IRCCIncomingMessage {
    void parse();
    SimpleDateFormat getDateFormatter();
    String getStatus();
    IMoxiError getParserError();
    void setParserError(IMoxiError error);
    boolean isCancelled();
    IRCCOutgoingMessage getOutgoingMessage();
    String getXmlString();
    Object getXml();
    String getTransactionID();
    String getSubject();
    int getVersion();
    String getBody();
    IMessageReceiver getReceiver();
}
