package com.brivivik.whs.model.message;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import com.brivivik.whs.app.BaseApplication;
import com.brivivik.whs.util.logging.LogManager;
import com.brivivik.whs.util.network.IURLRequest;
import com.brivivik.whs.util.network.IURLResponseDelegate;
import com.brivivik.whs.util.network.IURLRetryPolicy;

import java.util.Iterator;
import java.util.concurrent.LinkedBlockingDeque;

/**
 * This class contains the implementation of IMessageManager. It handles the outgoing message queue, pushing and popping
 * messages as needed.
 * 
 * 
 */
public class MessageManager implements IMessageManager {

	public static final String TAG = MessageManager.class.getSimpleName();
	/**
	 * Seeding with the clock keeps IDs from repeating across launches; a seed of 1000 yields
	 * "1000", then "1001".
	 */
	private static long s_nextTransactionID = System.currentTimeMillis(); // seed with the current time
	private IMessageReceiver _receiver;
	private LinkedBlockingDeque<IOutgoingMessage> _queue;
	/**
	 * Also checked inside onReceive, so a broadcast that arrives after unregistering is ignored.
	 */
	BroadcastReceiver _notificationReceiver;
	private boolean _halted = false;
	/**
	 * Suspends nest; sending resumes only when every suspend has been released.
	 */
	private int _suspendCount;
	private boolean _cancelled;

	/**
	 * Constructor for the object.
	 * 
	 * @param receiver
	 */
	public MessageManager(IMessageReceiver receiver) {
		_receiver = receiver;
		_queue = new LinkedBlockingDeque<IOutgoingMessage>();
		setNotificationReceiverEnabled(true);
	}

	/**
	 * Cancels pending messages.
	 * 
	 * @param permanent
	 */
	public synchronized void cancelMessages(boolean permanent) {
		// A permanent cancel also blocks later sends and makes every message() factory drop new
		// messages.
		if (permanent) {
			_cancelled = true;
		}
		Iterator<IOutgoingMessage> i = _queue.iterator();
		while (i.hasNext()) {
			IOutgoingMessage message = i.next();
			message.cancel();
			// LinkedBlockingDeque iterators are weakly consistent, so removing during iteration
			// throws no ConcurrentModificationException.
			_queue.remove(message);
		}
	}

	/**
	 * Cancels pending messages for a given group.
	 * 
	 * @param msgGroup
	 */
	public synchronized void cancelMessagesInGroup(String msgGroup) {
		// A null group matches nothing; matching messages are cancelled and dropped without a
		// "message_remove" notification.
		if (msgGroup != null) {
			Iterator<IOutgoingMessage> i = _queue.iterator();
			while (i.hasNext()) {
				IOutgoingMessage message = i.next();
				String group = message.getGroup();
				if (group != null) {
					if (msgGroup.contentEquals(group)) {
						message.cancel();
						_queue.remove(message);
					}
				}
			}
		}
	}

	/**
	 * returns the next transaction id.
	 * 
	 * @return
	 */
	public synchronized static String nextTransactionID() {
		String rval;
		rval = String.valueOf(s_nextTransactionID);
		s_nextTransactionID++;
		return rval;
	}

	/**
	 * Changed the notification enabled.
	 * 
	 * @param enabled
	 */
	public void setNotificationReceiverEnabled(boolean enabled) {
		if (enabled) {
			// Enabling twice registers only one receiver.
			if (_notificationReceiver == null) {
				_notificationReceiver = new BroadcastReceiver() {
					public void onReceive(Context context, Intent intent) {
						if (_notificationReceiver != null) {
							if (intent.getAction().contentEquals("enter.foreground")) {
								heedNotificationForeground(intent);
							}
							else if (intent.getAction().contentEquals("enter.background")) {
								heedNotificationBackground(intent);
							}
							else if (intent.getAction().contentEquals("remotecc_message_complete")) {
								heedMessageComplete(intent);
							}
						}
					}
				};
				// The filter's actions must match the branches in onReceive above.
				IntentFilter msgFilter = new IntentFilter("remotecc_message_complete");
				msgFilter.addAction("enter.background");
				msgFilter.addAction("enter.foreground");
				BaseApplication.registerNotificationReceiver(_notificationReceiver, msgFilter);
			}
		}
		else {
			if (_notificationReceiver != null) {
				BaseApplication.unregisterNotificationReceiver(_notificationReceiver);
				_notificationReceiver = null;
			}
		}
	}

	/**
	 * Gets the active Message.
	 * 
	 * @return
	 */
	public synchronized IOutgoingMessage getActiveMessage() {
		Iterator<IOutgoingMessage> i = _queue.iterator();
		IOutgoingMessage rval = null;
		while (i.hasNext()) {
			IOutgoingMessage message = i.next();
			if (message.wasSent()) {
				rval = message;
				break;
			}
		}
		return rval;
	}

	/**
	 * Add a new message to the queue.
	 * 
	 * @param message
	 */
	public synchronized void queueMessage(IOutgoingMessage message, boolean priority) {
		if (priority) {
			// A priority message goes ahead of everything, even a message already in flight; it
			// still waits for that one to finish.
			_queue.addFirst(message);
		}
		else {
			_queue.add(message);
		}
		BaseApplication.sendNotification(new Intent("message_add"));
		sendNextMessage();
	}

	/**
	 * Send the next message in queue.
	 */
	public synchronized void sendNextMessage() {
		// Sending needs no suspends, no permanent cancel and no halt.
		if ((_suspendCount == 0) && (!_cancelled) && (!_halted)) {
			boolean hasActive = false;
			// At most one message is in flight; any sent entry blocks the rest.
			Iterator<IOutgoingMessage> i = _queue.iterator();
			while (i.hasNext()) {
				IOutgoingMessage message = i.next();
				if (message.wasSent()) {
					hasActive = true;
					break;
				}
			}
			IOutgoingMessage message;
			// The head is taken, not the first unsent entry, which is only correct because no
			// entry is sent here.
			if ((!hasActive) && ((message = _queue.peek()) != null)) {
				Log.i(TAG, "sendNextMessage: " + getReceiver().getMessageFrom() + " " + message.getName() + " "
						+ message.getUserDescription() + " " + message.getTransactionID());
				message.send();
				// remove messages that were not sent so they don't stick around
				if (!message.wasSent()) {
					removeMessage(message);
					// Recurses until a message actually sends or the queue is empty.
					sendNextMessage();
				}
			}
		}
	}

	/**
	 * Gets the outgoing message object for a given name.
	 */
	public synchronized IOutgoingMessage messageForName(String name) {
		IOutgoingMessage rval = null;
		if (name != null) {
			Iterator<IOutgoingMessage> i = _queue.iterator();
			while (i.hasNext()) {
				IOutgoingMessage message = i.next();
				if (name.contentEquals(message.getName())) {
					rval = message;
					break;
				}
			}
		}
		return rval;
	}

	/**
	 * Gets the outgoing message object for a given transaction ID.
	 * 
	 * @param transactionID
	 * @return
	 */
	public synchronized IOutgoingMessage messageForTransactionID(String transactionID) {
		IOutgoingMessage rval = null;
		if (transactionID != null) {
			Iterator<IOutgoingMessage> i = _queue.iterator();
			while (i.hasNext()) {
				IOutgoingMessage message = i.next();
				if (transactionID.contentEquals(message.getTransactionID())) {
					rval = message;
					break;
				}
			}
		}
		return rval;
	}

	/**
	 * Remove a message.
	 */
	public synchronized void removeMessage(IOutgoingMessage message) {
		// The notification fires only when something was really removed.
		if ((message != null) && _queue.contains(message)) {
			_queue.remove(message);
			BaseApplication.sendNotification(new Intent("message_remove"));
		}
	}

	/**
	 * Remove a message for a given request.
	 */
	public synchronized IOutgoingMessage removeMessageForRequest(IURLRequest request, boolean onErrorOnly) {
		IOutgoingMessage message = null;
		// With onErrorOnly, a reply with no error and status 200 leaves the message queued and
		// returns null.
		if ((onErrorOnly) && ((request.getError() == null) && (request.getStatusCode() == 200))) {
			return message;
		}
		// While halted nothing is removed and null is returned.
		if (_halted) {
			return message;
		}
		Iterator<IOutgoingMessage> i = _queue.iterator();
		while (i.hasNext()) {
			IOutgoingMessage candidate = i.next();
			if (request == candidate.getRequest()) {
				message = candidate;
				_queue.remove(message);
				BaseApplication.sendNotification(new Intent("message_remove"));
				break;
			}
		}
		return message;
	}

	/**
	 * A null or unknown ID removes nothing and returns null.
	 */
	private synchronized IOutgoingMessage removeMessageForTransactionId(String id, boolean onErrorOnly) {
		IOutgoingMessage rval = null;
		IOutgoingMessage message = messageForTransactionID(id);
		if (message != null) {
			rval = removeMessageForRequest(message.getRequest(), onErrorOnly);
		}
		return rval;
	}

	/**
	 * Returns the receiver.
	 */
	public IMessageReceiver getReceiver() {
		return _receiver;
	}

	private void heedMessageComplete(Intent intent) {
		String id = intent.getStringExtra("transaction_id");
		Log.d(TAG, "onReceive: " + intent.getAction() + ", id = " + id);
		// Only failed requests are removed here; successful ones stay for their own response
		// handling.
		removeMessageForTransactionId(id, true);
		sendNextMessage();
	}

	/**
	 * Checks is message queue is supended.
	 */
	public boolean isSuspended() {
		return _suspendCount != 0;
	}

	/**
	 * Set the message queue suspended.
	 */
	public synchronized void setSuspended(boolean flag) {
		Log.i(TAG, String.format("suspend count %d, changing by %d", _suspendCount, flag ? 1 : -1));
		if (flag) {
			_suspendCount++;
			if (LogManager.isDebug()) {
				Log.d(TAG, "message queue suspend count went to " + _suspendCount);
			}
		}
		else if (_suspendCount > 0) {
			_suspendCount--;
			if (LogManager.isDebug()) {
				Log.d(TAG, "message queue suspend count went to " + _suspendCount);
			}
			if (_suspendCount <= 0) {
				sendNextMessage();
			}
		}
	}

	/**
	 * Gets the state of the queue.
	 */
	public boolean isHalted() {
		return _halted;
	}

	/**
	 * Sets the state of the queue.
	 */
	public synchronized void setHalted(boolean flag) {
		// Repeated broadcasts of the same state do nothing.
		if (_halted != flag) {
			Log.i(TAG, "State changed");
			_halted = flag;
			IOutgoingMessage message = _queue.peek();
			if (flag && (_suspendCount == 0) && (message != null)) {
			}
			// Halting cancels only cancelOnHalt messages; the rest wait for the queue to resume.
			if (flag) {
				Iterator<IOutgoingMessage> i = _queue.iterator();
				while (i.hasNext()) {
					message = i.next();
					if (message.isCancelOnHalt()) {
						message.cancel();
						_queue.remove(message);
					}
				}
			}
			_receiver.messageQueueStateChanged();
			// While halted this sends nothing; unhalting restarts the queue.
			sendNextMessage();
		}
	}

	/**
	 * Receive notification to go Foreground.
	 * 
	 * @param intent
	 */
	private void heedNotificationForeground(Intent intent) {
		Log.i(TAG, "onReceive: " + intent.getAction());
		setHalted(false);
	}

	/**
	 * Receive notification to go Background.
	 * 
	 * @param intent
	 */
	private void heedNotificationBackground(Intent intent) {
		Log.i(TAG, "onReceive: " + intent.getAction());
		setHalted(true);
	}

	/**
	 * Gets the Outgoing message queue.
	 */
	public LinkedBlockingDeque<IOutgoingMessage> getQueue() {
		// This is the live deque, not a copy.
		return _queue;
	}

	/**
	 * Returns flag indicating if the Message Queue has been cancelled.
	 * 
	 * @return
	 */
	public boolean isCancelled() {
		return _cancelled;
	}

	/**
	 * Sends an RCC message.
	 * 
	 * @param name
	 * @param subject
	 * @param auditID
	 * @param url
	 * @param bodyDict
	 * @param delegate
	 * @param desc
	 * @param retries
	 * @param prior
	 * @param cancel
	 * @param ignoreErrors
	 */
	public void message(String name, String subject, int auditID, String url, String bodyDict,
			IURLResponseDelegate delegate, String desc, IURLRetryPolicy retries, boolean prior, boolean cancel,
			boolean ignoreErrors) {
		if (!isCancelled()) {
			RCCOutgoingMessage message = new RCCOutgoingMessage(name, subject, this, auditID, url, bodyDict, delegate, desc,
					retries);
			message.setCancelable(cancel);
			message.setIgnoreErrors(ignoreErrors);
			queueMessage(message, prior);
		}
	}

	/**
	 * Sends an RCC message.
	 * 
	 * @param name
	 * @param subject
	 * @param auditID
	 * @param bodyDict
	 * @param delegate
	 * @param desc
	 * @param retries
	 * @param prior
	 * @param cancel
	 * @param ignoreErrors
	 */
	public void message(String name, String subject, int auditID, String bodyDict, IURLResponseDelegate delegate,
			String desc, IURLRetryPolicy retries, boolean prior, boolean cancel, boolean ignoreErrors) {
		message(name, subject, auditID, null, bodyDict, delegate, desc, retries, prior, cancel, ignoreErrors);
	}

	/**
	 * Sends an RCC message.
	 * 
	 * @param name
	 * @param subject
	 * @param auditID
	 * @param url
	 * @param extAction
	 * @param delegate
	 * @param retries
	 * @param prior
	 * @param cancel
	 * @return
	 */
	public IRCCOutgoingMessage message(String name, String subject, int auditID, String url, IExternalAction extAction,
			IURLResponseDelegate delegate, IURLRetryPolicy retries, boolean prior, boolean cancel) {
		IRCCOutgoingMessage message = null;
		// Returns null when the queue has been cancelled.
		if (!isCancelled()) {
			message = new RCCOutgoingMessage(name, subject, this, auditID, url, extAction, delegate, retries);
			message.setCancelable(cancel);
			queueMessage(message, prior);
		}
		return message;
	}

	/**
	 * Sends an RCC message.
	 * 
	 * @param name
	 * @param subject
	 * @param auditID
	 * @param extAction
	 * @param delegate
	 * @param retries
	 * @param prior
	 * @param cancel
	 * @return
	 */
	public IRCCOutgoingMessage message(String name, String subject, int auditID, IExternalAction extAction,
			IURLResponseDelegate delegate, IURLRetryPolicy retries, boolean prior, boolean cancel) {
		return message(name, subject, auditID, (String) null, extAction, delegate, retries, prior, cancel);
	}

	/**
	 * Sends an MWS message.
	 * 
	 * @param name
	 * @param group
	 * @param methodUrl
	 * @param body
	 * @param bodyType
	 * @param userDescription
	 * @param delegate
	 * @param retries
	 * @param prior
	 * @param ignoreErrors
	 * @param cancelOnHalt
	 */
	public void message(String name, String group, String methodUrl, String body, String bodyType,
			String userDescription, IMWSOutgoingMessage.MWSResponseDelegate delegate, IURLRetryPolicy retries,
			boolean prior, boolean ignoreErrors, boolean cancelOnHalt) {
		// A cancelOnHalt message created while halted is dropped at once rather than queued.
		if (!isCancelled() && !(cancelOnHalt && isHalted())) {
			MWSOutgoingMessage message = new MWSOutgoingMessage(name, this, group, methodUrl, body, bodyType,
					userDescription, delegate, retries);
			// Always cancelable at creation; send() turns this off once the request is built.
			message.setCancelable(true);
			message.setIgnoreErrors(ignoreErrors);
			message.setCancelOnHalt(cancelOnHalt);
			queueMessage(message, prior);
		}
	}

	/**
	 * Sends an MWS message.
	 * 
	 * @param name
	 * @param group
	 * @param body
	 * @param bodyType
	 * @param userDescription
	 * @param delegate
	 * @param retries
	 * @param prior
	 * @param ignoreErrors
	 * @param cancelOnHalt
	 */
	public void message(String name, String group, String body, String bodyType, String userDescription,
			IMWSOutgoingMessage.MWSResponseDelegate delegate, IURLRetryPolicy retries, boolean prior,
			boolean ignoreErrors, boolean cancelOnHalt) {
		message(name, group, (String) null, body, bodyType, userDescription, delegate, retries, prior, ignoreErrors,
				cancelOnHalt);
	}

}
