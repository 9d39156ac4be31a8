/*
 * Decodes a response byte array as UTF-8 and parses it with Android SAX rules rooted at a
 * "message" element. The constructor checks that the outgoing message has a queue with a receiver,
 * keeps the raw bytes and string, and parses at once only when asked; otherwise parse() must be
 * called later. When the root element starts, startMessage reads its ID, subject and status
 * attributes and lets the originating action judge the response. If the receiver's account is
 * still the active or pending account, it attaches AccountDelegate or RecordDelegate child rules
 * by subject, so they handle nested elements in the same parse. Problems show up through the
 * parser error and cancelled flag rather than through exceptions.
 */
package com.brivivik.whs.model.message;

import android.sax.Element;
import android.sax.RootElement;
import android.sax.StartElementListener;
import android.util.Log;
import android.util.Xml;

import com.brivivik.whs.app.IMoxiError;
import com.brivivik.whs.app.MoxiError;
import com.brivivik.whs.model.account.MoxiAccount;
import com.brivivik.whs.model.dvr.DVRManager;
import com.brivivik.whs.model.dvr.remote.IDVRScheduleAction;
import com.brivivik.whs.util.logging.LogManager;

import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;

import org.xml.sax.Attributes;

public class RCCIncomingMessage implements IRCCIncomingMessage {
    private final static String TAG = RCCIncomingMessage.class.getSimpleName();
    private IRCCOutgoingMessage _outgoingMessage;
    private IMessageReceiver _receiver;
    private String _xmlString;
    private Object _xml;
    private int _version;
    private String _transactionID;
    private String _subject;
    private String _status;
    private boolean _cancelled;
    /**
     * Set by decoding or validation in the constructor, by the action's evaluateResponse, by the
     * account check, or from outside via setParserError; any non-null value stops startMessage
     * from attaching delegates.
     */
    private IMoxiError _parserError;
    private SimpleDateFormat _dateFormatter;
    private String _body;


    /**
     * Incoming message.
     * 
     * @param data
     *            xml data available for parsing
     * @param message
     *            outgoing message that generated data
     */
    public RCCIncomingMessage(byte[] data, IRCCOutgoingMessage message, boolean parseNow) {
        String string = null;
        try {
            // Throws UnsupportedEncodingException only if the runtime does not know the "UTF8"
            // charset name, which leaves every other field null.
            string = new String(data, "UTF8");
            if (LogManager.isDebug()) {
                Log.d(TAG, string);
            }
        } catch (UnsupportedEncodingException e) {
            _parserError = new MoxiError(-1, "Could not decode xml");
        }

        if (_parserError == null) {
            // Without a queue receiver nothing is stored, parse is never run, and getters return
            // null, with error code 1 and empty text.
            if (message == null || message.getQueue() == null || message.getQueue().getReceiver() == null) {
                _parserError = new MoxiError(1, "");
            } else {
                _xml = data;
                _xmlString = string;
                _outgoingMessage = message;
                _receiver = _outgoingMessage.getQueue().getReceiver();

                if (_receiver == null) {
                    Log.e(TAG, "Receiver is null");
                }

                // With parseNow false the caller must invoke parse() itself before reading the
                // transaction ID, subject or status.
                if (parseNow) {
                    parse();
                }
            }
        }
    }

    /**
     * Parse the incoming message.
     */
    @Override
    public void parse() {
        try {
            // Declared final so the listener can hand it to startMessage, where the delegates hang
            // their child rules on it before any nested element is reached.
            final RootElement messageRule = new RootElement("message");
            messageRule.setStartElementListener(new StartElementListener() {
                @Override
                public void start(Attributes attributes) {
                    startMessage(attributes, messageRule);
                }
            });

            if (_receiver != null) {
                long now = System.currentTimeMillis();

                // The root handler is wrapped together with the receiver's message queue, and the
                // whole string is parsed synchronously on the calling thread.
                Xml.parse(_xmlString, new ContentHandlerMonitor(messageRule.getContentHandler(), _receiver
                        .getMessageQueue()));

                if (LogManager.isDebug()) {
                    // Milliseconds divided by 1000.0 give seconds, so 250 ms logs as 0.250000.
                    Log.d(TAG, String.format("total time to parse : %f", (System.currentTimeMillis() - now) / 1000.0));
                }
            } else {
                Log.e(TAG, "Failed to parse (no receiver)");
            }

        } catch (final Exception ex) {
            // Any exception, including malformed XML or one thrown from a listener or delegate,
            // ends here; it marks the message cancelled and leaves _parserError as it was.
            _cancelled = true;
            Log.w(TAG, "Failed to parse (Cancelled)");
        }
    }

    /**
     * Start a new message.
     * 
     * @param attributes
     *            attributes of the element
     * @param messageRule
     *            parent sax adapter rule
     */
    private void startMessage(Attributes attributes, Element messageRule) {
        _transactionID = attributes.getValue("ID");
        _subject = attributes.getValue("subject");
        _status = attributes.getValue("responsestatus");

        // remote command call backs
        if (_outgoingMessage != null && _outgoingMessage.getAction() != null) {
            // The action sees this message with ID, subject and status already filled; a non-null
            // result replaces any earlier error.
            IMoxiError parserError = _outgoingMessage.getAction().evaluateResponse(this);
            if (parserError != null) {
                _parserError = parserError;
            }
        }

        if (_parserError == null) {
            // Accounts are compared by reference: an account that is neither the active nor the
            // pending one gets error 7006 and no delegates.
            if (_outgoingMessage.getQueue().getReceiver().getAccount() != MoxiAccount.activeAccount() &&
                    _outgoingMessage.getQueue().getReceiver().getAccount() != MoxiAccount.pendingAccount()) {
                _parserError = new MoxiError(7006, "Invalid account");
            } else {
                // A missing subject attribute throws here, which parse() turns into a cancelled
                // message; subjects other than "state" and "conflict" attach no child rules, so
                // only the root attributes are kept.
                if (_subject.equalsIgnoreCase("state")) {
                    new AccountDelegate(messageRule, getReceiver().getAccount(), DVRManager.getInstance());
                } else if (_subject.equalsIgnoreCase("conflict")) {
                    // A ClassCastException from an action that is not an IDVRScheduleAction is
                    // likewise caught by parse(); a null action passes the cast and RecordDelegate
                    // logs it per record.
                    new RecordDelegate(messageRule, (IDVRScheduleAction) _outgoingMessage.getAction());
                }
            }
        }
    }

    @Override
    public SimpleDateFormat getDateFormatter() {
        return _dateFormatter;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getStatus() {
        return _status;
    }

    @Override
    public IMoxiError getParserError() {
        return _parserError;
    }

    @Override
    public boolean isCancelled() {
        return _cancelled;
    }

    @Override
    public void setParserError(IMoxiError error) {
        _parserError = error;
    }

    @Override
    public IRCCOutgoingMessage getOutgoingMessage() {
        return _outgoingMessage;
    }

    @Override
    public String getXmlString() {
        return _xmlString;
    }

    @Override
    public Object getXml() {
        return _xml;
    }

    @Override
    public String getTransactionID() {
        return _transactionID;
    }

    @Override
    public String getSubject() {
        return _subject;
    }

    @Override
    public int getVersion() {
        return _version;
    }

    @Override
    public String getBody() {
        return _body;
    }

    @Override
    public IMessageReceiver getReceiver() {
        return _receiver;
    }

}
