package com.brivivik.whs.model.message;

import android.util.Log;

import com.brivivik.whs.app.IMoxiError;
import com.brivivik.whs.app.MoxiError;
import com.brivivik.whs.app.MoxiSharedPreferences;
import com.brivivik.whs.util.URLRequestsExtensions;
import com.brivivik.whs.util.logging.LogManager;
import com.brivivik.whs.util.network.IURLRequest;
import com.brivivik.whs.util.network.IURLRequestDelegate;
import com.brivivik.whs.util.network.IURLResponseDelegate;
import com.brivivik.whs.util.network.IURLRetryPolicy;
import com.brivivik.whs.util.network.URLDataDelegate;
import com.brivivik.whs.util.network.URLRequest;
import com.brivivik.whs.util.network.URLRetryPolicy;

import java.io.UnsupportedEncodingException;

import org.apache.http.client.methods.HttpUriRequest;
import org.json.JSONTokener;

/**
 * This class is the implementation of IMWSOutgoingMessage. It is the outgoing message class to be used for all MWS
 * transactions.
 * 
 */
public class MWSOutgoingMessage extends OutgoingMessage implements IMWSOutgoingMessage, IURLResponseDelegate {

	private static final String TAG = MWSOutgoingMessage.class.getSimpleName();
	/** Holds a reference to the Delegate */
	private MWSResponseDelegate _mwsDelegate;
	/** Holds the MWS Method */
	private String _url;
	/** Specifies the MWS message body type */
	private String _bodyType;
	/** Specifies the MWS message group */
	private String _group;

	/**
	 * Constructor for this object.
	 * 
	 * @param msgName
	 * @param msgQueue
	 * @param msgGroup
	 * @param urlString
	 * @param body
	 * @param bodyType
	 * @param userDescription
	 * @param mwsDelegate
	 * @param retries
	 */
	public MWSOutgoingMessage(String msgName, IMessageManager msgQueue, String msgGroup, String urlString,
			String body, String bodyType, String userDescription, MWSResponseDelegate mwsDelegate,
			IURLRetryPolicy retries) {
		// The delegate cannot be passed to super because it is this object, so super gets null and
		// setDelegate(this) fixes it up right after; responses then arrive in handleResponse.
		super(msgName, msgQueue, body, null, userDescription, retries);
		setDelegate(this);
		_mwsDelegate = mwsDelegate;
		_group = msgGroup;
		_url = urlString;
		_bodyType = bodyType;
	}

	/**
	 * Sends the MWS Message.
	 */
	public void send() {
		// With no queue nothing is sent and wasSent stays false, so MessageManager.sendNextMessage
		// drops this message and moves on.
		if (getQueue() != null) {
			HttpUriRequest nsrequest = URLRequestsExtensions.postDataTypeToURL(getBody(), getBodyType(), getUrl());
			getQueue().getReceiver().getAccount().addAuthentication(nsrequest, true);
			// The action string is the one MessageManager listens for to clear this message and
			// send the next.
			setRequest(new URLRequest(String.format("%s : %s", getName(), getTransactionID()), nsrequest,
					"remotecc_message_complete", null, new URLDataDelegate(this, null), _retries));
			getRequest().setDescription(getUserDescription());
			getRequest().setConflictRetryPolicy(
					URLRetryPolicy.policyWithMaximumRetries(20, 0, 10,
							IURLRetryPolicy.URLRetryFallbackPolicy.URLRetryFallbackLinear));
			// Marking sent before the request starts makes sendNextMessage see this as the active
			// message, so no second message is sent meanwhile.
			setSent(true);
			setCancelable(false);
			// The request is started on the shared executor, so send() returns to the caller
			// without running start().
			s_threadExecutor.execute(new Runnable() {
				public void run() {
					IURLRequest current;
					synchronized (MWSOutgoingMessage.this) {
						current = getRequest();
					}
					// cancel() or suspend() may have nulled the request before this task runs.
					if (current != null) {
						current.start();
					}
				}
			});
		}
	}

	/**
	 * Receives the response from the MWS.
	 * 
	 * @param response
	 */
	public void handleResponse(IURLRequestDelegate response) {
		boolean sendFailureNotification = false;
		IMoxiError error = null;
		// Errors are only looked at once no more retries will happen.
		if (!response.getRequest().willRetry()) {
			if ((!getQueue().isCancelled())
					&& (response.getRequest().getStatus() != IURLRequest.URLRequestStatus.URLRequestStatusCancelled)) {
				error = response.getError();
			} else {
				// A cancelled queue or request reports error 7008 instead of the response's own
				// error.
				error = new MoxiError(7008, "", new Object[0]);
			}
			// Only a 200 reply that still carries an error has its body handed to the delegate.
			if ((error != null) && (response.getRequest().getStatusCode() == 200)) {
				byte[] data = ((URLDataDelegate) response).getBuffer();
				String responseString = null;
				JSONTokener responseTokener = null;
				try {
					// Every Java platform must support UTF-8, so the catch below is not reached in
					// practice.
					responseString = new String(data, "UTF-8");
					responseTokener = new JSONTokener(responseString);
				}
				catch (UnsupportedEncodingException e) {
					sendFailureNotification = true;
				}
				if (LogManager.isDebug()) {
					Log.d(TAG, "watch response =\n" + responseString);
				}
				if (!sendFailureNotification && (_mwsDelegate != null)) {
					// A true result selects the parsing alert below instead of the response's own
					// error display.
					sendFailureNotification = _mwsDelegate.processResponseToMessage(responseTokener, this);
				}
			}
		}
		if (error != null) {
			boolean processedError = false;
			if (_mwsDelegate != null) {
				processedError = _mwsDelegate.processErrorForMessage(error, this);
			}
			// An alert shows only when the delegate did not handle the error and errors are not
			// ignored.
			if (!processedError && !isIgnoreErrors()) {
				if (sendFailureNotification) {
					MoxiSharedPreferences.displayAlert("alert.portal.parsing.error", null,
							String.valueOf(error.getErrorCode()));
				} else {
					response.displayError();
				}
			}
		} // Clear out the message
		// Removal happens only once the request will not retry.
		if (!response.getRequest().willRetry()) {
			getQueue().removeMessage(this);
		}
	}

	/**
	 * Returns the MWS Message URL.
	 * 
	 * @return
	 */
	public String getUrl() {
		return _url;
	}

	/**
	 * Returns the MWS Message Body Type.
	 * 
	 * @return
	 */
	public String getBodyType() {
		return _bodyType;
	}

	/**
	 * Sets the MWS Message Body Type.
	 * 
	 * @param bodyType
	 */
	public void setBodyType(String bodyType) {
		_bodyType = bodyType;
	}

	/**
	 * Returns the MWS Message Group type.
	 * 
	 */
	public String getGroup() {
		return _group;
	}

}
