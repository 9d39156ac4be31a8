/*
 * Wraps a message body in an XML "message" envelope and posts it over HTTP. The full constructor
 * stores the fields and formats the envelope once, using the receiver's from/to values, subject,
 * transaction ID, version, device UUID and agent ID; the shorter constructors leave the URL null
 * or take the body and description from an IExternalAction. send() holds the object lock while it
 * decides whether to send, builds an authenticated POST, wraps it in a URLRequest with retry
 * policies, marks the message sent and not cancelable, and starts the request on the shared
 * executor, which reads the request back under the same lock.
 */
package com.brivivik.whs.model.message;

import android.util.Log;

import com.brivivik.whs.app.MoxiDefaults;
import com.brivivik.whs.model.account.IMoxiAccount;
import com.brivivik.whs.util.URLRequestsExtensions;
import com.brivivik.whs.util.logging.LogManager;
import com.brivivik.whs.util.network.IURLRequest;
import com.brivivik.whs.util.network.IURLResponseDelegate;
import com.brivivik.whs.util.network.IURLRetryPolicy;
import com.brivivik.whs.util.network.URLDataDelegate;
import com.brivivik.whs.util.network.URLRequest;
import com.brivivik.whs.util.network.URLRetryPolicy;

import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.message.BasicNameValuePair;

public class RCCOutgoingMessage extends OutgoingMessage implements IRCCOutgoingMessage {
    private final static String TAG = RCCOutgoingMessage.class.getSimpleName();
    private Object _xml;
    private String _subject;
    private String _url;
    private IExternalAction _action;
    private int _version;


    public RCCOutgoingMessage(String type, String subject, IMessageManager queue, int version, String url,
            String output, IURLResponseDelegate delegate, String description, IURLRetryPolicy retries) {
        // The superclass receives output, delegate and retries as well; _body and _delegate are
        // then assigned again, and getTransactionID() below reads a value the superclass must
        // already hold.
        super(type, queue, output, delegate, description, retries);
        _subject = subject;
        _version = version;
        _body = output;
        _url = url;
        _delegate = delegate;

        // Built once here, so queue and its receiver must be non-null; getBody() returns the
        // output assigned just above, placing it as the element content.
        _xml = String.format(
                "<message from='%s' to='%s' subject='%s' id='%s' version='%d' agent='%s' agent_type='%s'>%s</message>",
                queue.getReceiver().getMessageFrom(),
                queue.getReceiver().getMessageTo(),
                subject,
                getTransactionID(),
                version,
                MoxiDefaults.defaults().UUID(),
                MoxiDefaults.defaults().getAgentId(),
                getBody());
    }

    public RCCOutgoingMessage(String type, String subject, IMessageManager queue, int version,
            String output, IURLResponseDelegate delegate, String description, IURLRetryPolicy retries) {
        this(type, subject, queue, version, null, output, delegate, description, retries);
    }

    public RCCOutgoingMessage(String type, String subject, IMessageManager queue, int version, String url,
            IExternalAction action, IURLResponseDelegate delegate, IURLRetryPolicy retries) {
        // action must be non-null; _action is assigned only after the delegated constructor has
        // already built the XML from getActionXML().
        this(type, subject, queue, version, url, action.getActionXML(), delegate, action.getDescription(), retries);

        _action = action;
    }

    public RCCOutgoingMessage(String type, String subject, IMessageManager queue, int version, IExternalAction action,
            IURLResponseDelegate delegate, IURLRetryPolicy retries) {
        this(type, subject, queue, version, null, action.getActionXML(), delegate, action.getDescription(), retries);

        _action = action;
    }

    @Override
    public void send() {
        // Shares the monitor with the executor task below, so the request it reads is the one set
        // here.
        synchronized (this) {
            boolean shouldSend = true;

            if (getQueue() == null) {
                shouldSend = false;
            }

            // getAction() returns _action, so an action that reports itself invalid blocks sending
            // before prepare() is ever called.
            if (shouldSend && getAction() != null) {
                if (getAction().isInvalid()) {
                    shouldSend = false;
                }
            }

            if (shouldSend && _action != null) {
                // prepare() runs only for valid actions, and its result alone decides whether to
                // send.
                shouldSend = _action.prepare();
            }

            if (LogManager.isDebug()) {
                Log.d(TAG, "Sending message: " + (shouldSend ? "yes" : "no"));
            }

            if (shouldSend) {
                IMoxiAccount account = getQueue().getReceiver().getAccount();

                // A null or empty _url falls back to the account environment's messages URL;
                // either way the suffix is appended, so "X" becomes "X/1?nokeyvalidation=1".
                String url = ((_url != null && _url.length() > 0) ? _url : account.getEnvironment().getMessagesURL()) +
                        "/1?nokeyvalidation=1";

                final HttpUriRequest nsrequest = URLRequestsExtensions.postDataTypeToURL(_xml, "text/xml", url);

                if (LogManager.isDebug()) {
                    Log.d(TAG, "xml =" + _xml);
                }

                account.addAuthentication(nsrequest, false);

                // Named "name : transactionID" and carries a transaction_id pair with the
                // completion key; results reach _delegate through a URLDataDelegate.
                URLRequest request = new URLRequest(
                        String.format("%s : %s", getName(), getTransactionID()),
                        nsrequest,
                        "remotecc_message_complete",
                        new BasicNameValuePair("transaction_id", _transactionID),
                        new URLDataDelegate(_delegate, null),
                        _retries);
                request.setDescription(_userDescription);

                // Kept apart from the _retries policy passed above and uses linear fallback.
                request.setConflictRetryPolicy(new URLRetryPolicy(
                        20,
                        0,
                        10,
                        IURLRetryPolicy.URLRetryFallbackPolicy.URLRetryFallbackLinear));

                // State is set inside the lock before the task is queued, so the task cannot see
                // an earlier request.
                setSent(true);
                setCancelable(false);
                setRequest(request);

                // start the request on a separate thread
                s_threadExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        IURLRequest current;
                        synchronized (RCCOutgoingMessage.this) {
                            current = _request;
                        }
                        // A request cleared before the task runs is simply not started.
                        if (current != null) {
                            current.start();
                        }
                    }
                });
            }
        }
    }

    @Override
    public String getGroup() {
        return _action.getActionGroup();
    }

    // IRCCOutgoingMessage

    @Override
    public String getSubject() {
        return _subject;
    }

    @Override
    public int getVersion() {
        return _version;
    }

    @Override
    public Object getXml() {
        return _xml;
    }

    @Override
    public IExternalAction getAction() {
        return _action;
    }

}
