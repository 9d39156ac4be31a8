package com.brivivik.whs.model.message;

import com.brivivik.whs.util.network.IURLRequest;
import com.brivivik.whs.util.network.IURLResponseDelegate;
import com.brivivik.whs.util.network.IURLRetryPolicy;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * This class implements IOutgoingMessage and provides the basis for IRCCOutgoingMessage and MWSOutgoingMessage
 * 
 * 
 */
public class OutgoingMessage implements IOutgoingMessage {

	/**
	 * One cached pool is shared by all messages; threads are created on demand and reused.
	 */
	protected static ExecutorService s_threadExecutor = Executors.newCachedThreadPool();
	/**
	 * The ID is taken at construction and never changes, so it identifies this message in
	 * completion broadcasts.
	 */
	protected String _transactionID = MessageManager.nextTransactionID();
	protected IURLRequest _request;
	protected IURLResponseDelegate _delegate;
	protected boolean _sent;
	protected String _name;
	protected boolean _cancelOnHalt;
	protected boolean _ignoreErrors;
	String _body;
	protected boolean _cancelable;
	/**
	 * Package-private so subclasses here read it directly when building their request.
	 */
	IURLRetryPolicy _retries;
	protected String _userDescription;
	protected IMessageManager _queue;

	/**
	 * Creates a new OutgoingMessage Object.
	 * 
	 * @param msgName
	 * @param msgQueue
	 * @param msgBody
	 * @param msgDelegate
	 * @param msgDescription
	 * @param msgPolicy
	 */
	public OutgoingMessage(String msgName, IMessageManager msgQueue, String msgBody,
			IURLResponseDelegate msgDelegate, String msgDescription, IURLRetryPolicy msgPolicy) {
		_name = msgName;
		_body = msgBody;
		_cancelable = true;
		_retries = msgPolicy;
		_delegate = msgDelegate;
		_queue = msgQueue;
		_userDescription = msgDescription;
	}

	/**
	 * Sends the Outgoing Message.
	 */
	public void send() {

	}

	/**
	 * Cancels the Outgoing Message.
	 */
	public void cancel() {
		// The request is cancelled on the executor, so the caller never waits on it; _sent is left
		// unchanged.
		synchronized (this) {
			if (_request != null) {
				final IURLRequest request = _request;
				s_threadExecutor.execute(new Runnable() {
					public void run() {
						synchronized (OutgoingMessage.this) {
							request.cancel();
							if (_request == request) {
								_request = null;
							}
						}
					}
				});
			}
		}
	}

	/**
	 * Suspends the Outgoing Message.
	 */
	public void suspend() {
		synchronized (this) {
			// Clearing _sent makes the manager treat this message as unsent, so sendNextMessage
			// can send it again from the queue.
			if (_sent) {
				_sent = false;
				if (_request != null) {
					final IURLRequest request = _request;
					s_threadExecutor.execute(new Runnable() {
						public void run() {
							synchronized (OutgoingMessage.this) {
								request.cancel();
								if (_request == request) {
									_request = null;
								}
							}
						}
					});
				}
			}
		}
	}

	/**
	 * Determines if the message is cancelable.
	 */
	public boolean isCancelable() {
		// Once sent, a message is never cancelable, whatever the flag says.
		return _cancelable && !_sent;
	}

	/**
	 * Returns the Outgoing Message Group.
	 */
	public String getGroup() {
		// The base has no group, so cancelMessagesInGroup never matches it; subclasses override
		// this.
		return null;
	}

	/**
	 * Returns the Message Queue the message is assigned to.
	 */
	public IMessageManager getQueue() {
		return _queue;
	}

	/**
	 * Returns the Outgoing Message transaction ID.
	 */
	public String getTransactionID() {
		return _transactionID;
	}

	/**
	 * Returns the Request Object.
	 */
	public IURLRequest getRequest() {
		return _request;
	}

	/**
	 * Sets the Request Object.
	 */
	public synchronized void setRequest(IURLRequest request) {
		_request = request;
	}

	/**
	 * Returns the Outgoing Message Delegate.
	 */
	public IURLResponseDelegate getDelegate() {
		return _delegate;
	}

	/**
	 * Sets the Outgoing Message Delegate.
	 */
	protected void setDelegate(IURLResponseDelegate msgDelegate) {
		_delegate = msgDelegate;
	}

	/**
	 * Sets the Sent flag.
	 */
	public void setSent(boolean flag) {
		_sent = flag;
	}

	/**
	 * Determines if the message was sent.
	 */
	public boolean wasSent() {
		return _sent;
	}

	/**
	 * Returns the User Description.
	 * 
	 * @return
	 */
	public String getUserDescription() {
		return _userDescription;
	}

	/**
	 * Sets the Message cancellable flag.
	 */
	public void setCancelable(boolean flag) {
		_cancelable = flag;
	}

	/**
	 * Returns the Message Name.
	 */
	public String getName() {
		return _name;
	}

	/**
	 * Sets the Message Name.
	 */
	public void setName(String name) {
		_name = name;
	}

	/**
	 * Returns the Ignore Errors flag.
	 */
	public boolean isIgnoreErrors() {
		return _ignoreErrors;
	}

	/**
	 * Sets the Ignore Errors flag.
	 */
	public void setIgnoreErrors(boolean ignore) {
		_ignoreErrors = ignore;
	}

	/**
	 * Returns the Cancel on Halt flag.
	 */
	public boolean isCancelOnHalt() {
		return _cancelOnHalt;
	}

	/**
	 * Sets the Cancel on Halt flag.
	 */
	public void setCancelOnHalt(boolean cancel) {
		_cancelOnHalt = cancel;
	}

	/**
	 * Returns the Message Body.
	 */
	public String getBody() {
		return _body;
	}
}
