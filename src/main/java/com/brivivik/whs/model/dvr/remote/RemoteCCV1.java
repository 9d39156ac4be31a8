/*
 * Sends DVR requests (download, schedule, manage) through the processor's message queue and
 * handles the responses, which RemoteDVR.handleResponse routes by request name. A successful
 * response suspends the queue and wraps the buffer, together with the active outgoing message, in
 * an incoming message. A parse runnable is then handed to the DVR manager's write queue. When that
 * runnable finishes it calls handleWriteOperationCompletion, which reports parser errors, applies
 * per-recording request statuses, removes the outgoing message and resumes the queue. Schedule
 * actions that come back with an unresolved conflict are stored under an integer id and announced
 * through a "dvr_conflict" intent carrying that id.
 */
package com.brivivik.whs.model.dvr.remote;

import android.content.Intent;
import android.util.Log;
import android.util.SparseArray;

import com.brivivik.whs.app.BaseApplication;
import com.brivivik.whs.app.MoxiSharedPreferences;
import com.brivivik.whs.model.account.IMoxi;
import com.brivivik.whs.model.dvr.IDVRManager;
import com.brivivik.whs.model.dvr.recordings.IDVRRecording;
import com.brivivik.whs.model.message.IExternalAction;
import com.brivivik.whs.model.message.IMessageManager;
import com.brivivik.whs.model.message.IOutgoingMessage;
import com.brivivik.whs.model.message.IRCCIncomingMessage;
import com.brivivik.whs.model.message.IRCCOutgoingMessage;
import com.brivivik.whs.model.message.RCCIncomingMessage;
import com.brivivik.whs.util.logging.LogManager;
import com.brivivik.whs.util.network.IURLDataDelegate;
import com.brivivik.whs.util.network.IURLRequestDelegate;
import com.brivivik.whs.util.network.IURLRetryPolicy;
import com.brivivik.whs.util.network.URLRetryPolicy;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class RemoteCCV1 extends RemoteDVR implements IRemoteCCV1 {
	private static final String TAG = RemoteCCV1.class.getSimpleName();
	
	/**
	 * Next id handed out by saveConflictAction; it only increases, so ids start at 0 and are not
	 * reused within one instance.
	 */
	private int savedScheduledActionsId = 0;
	/**
	 * Saved conflicting schedule actions keyed by id, each with a shown flag; every access goes
	 * through a synchronized method.
	 */
	private SparseArray<ConflictActionState> _savedScheduledActions = new SparseArray<ConflictActionState>();	

	public RemoteCCV1(IDVRManager dvr) {
		super(dvr);
		// Queues the initial download at the front of the queue as soon as the object exists.
		fetch(EnumSet.of(IDVRGetAction.EDVRGetActionFlags.DVR_GET_RECORDINGS, IDVRGetAction.EDVRGetActionFlags.DVR_GET_DEFAULTS, IDVRGetAction.EDVRGetActionFlags.DVR_GET_TRANSCODER), true);
	}
	
	/**
	 * Pairs a saved conflict action with whether it has been shown; the flag starts false and can
	 * only be set, never cleared.
	 */
	private class ConflictActionState {
		private IDVRScheduleAction _action;
		private boolean _shown;
		
		public ConflictActionState(IDVRScheduleAction action) {
			_action = action;
			_shown = false;
		}
		
		public IDVRScheduleAction getAction() {
			return _action;
		}

		public void setShown() {
			_shown = true;
		}

		public boolean isShown() {
			return _shown;
		}
	}
	
	/**
	 * holds reference to the message using the active request so the response handlers can deal with
	 * possible failures.
	 */
	private class RCCOutgoingMessageRef {
		private IRCCOutgoingMessage _message;
		
		public RCCOutgoingMessageRef() {
		}

		public IRCCOutgoingMessage getMessage() {
			return _message;
		}

		public void setMessage(IRCCOutgoingMessage message) {
			_message = message;
		}
	}

	/**
	 * Runnable queued on the DVR manager's write queue; it parses the response and then hands
	 * itself back to handleWriteOperationCompletion.
	 */
	private class DVRRecordingsOperation implements Runnable {
		private IDVRManager _dvr;
		private IRCCIncomingMessage _message;
		private boolean _fullReload;

		public DVRRecordingsOperation(IDVRManager dvr, IRCCIncomingMessage message, boolean fullReload) {
			_dvr = dvr;
			_message = message;
			_fullReload = fullReload;
		}
		
		public IRCCIncomingMessage getMessage() {
			return _message;
		}

		@Override
		public void run() {
			long t = System.currentTimeMillis();
			
			// The reload flag is set on the manager before parsing so the parse can see it; it is
			// true for download responses and false for schedule and manage responses.
			_dvr.setFullReload(_fullReload);
			_message.parse();
			
			// When the request XML mentions "transcoder" and the response has no finder id key,
			// the preference is stored as "not_found"; either way listeners get
			// "dvr_transcoder_update".
			if(_message.getOutgoingMessage().getXml() != null && 
					_message.getOutgoingMessage().getXml().toString().indexOf("transcoder") != -1) {

				if(_message.getXmlString().indexOf("sling_finder_id") == -1) {
					MoxiSharedPreferences.getInstance().putString("sling_finder_id","not_found");
				}
				BaseApplication.sendNotification(new Intent("dvr_transcoder_update"));
			}

			if (LogManager.isDebug()) {
				Log.d(TAG, "total time to parse full recordings: " + (System.currentTimeMillis() - t) / 1000.0);
			}

			// Must run last: completion removes the outgoing message and resumes the queue that
			// handleRecordingsResponse suspended.
			RemoteCCV1.this.handleWriteOperationCompletion(this);
		}
	}

	/**
	 * Queues a "dvr.download" get only when no message of that name is already queued, so repeated
	 * calls do not stack requests. The servlet name is set only when the "mobile_dvr_source"
	 * preference equals "mr" ignoring case; its default is "moxi", which leaves it null.
	 */
	private void fetch(Set<IDVRGetAction.EDVRGetActionFlags> flags, boolean front) {
		if(LogManager.isDebug()) Log.d(TAG, "fetch");
		
		IMoxi processor = getDvr().getMoxi();
		
		if (processor != null) {
			String messageName = "dvr.download";
			
			if (processor.getMessageQueue().messageForName(messageName) == null) {
				_initialRequestError = null;
				String servletName = null;
				if(MoxiSharedPreferences.getInstance().getString("mobile_dvr_source", "moxi").equalsIgnoreCase("mr")) {
					servletName = MoxiSharedPreferences.getInstance().getString("webservice_url_portal_dvr_remotecc", null);
				}
				DVRGetAction action = new DVRGetAction(flags, getDvr());
				IRCCOutgoingMessage message = processor.getMessageQueue().message(messageName, "get", 1, servletName, action, this, processor.getRetryPolicy(), front, false);
				
				if (message != null) {
					// With errors ignored, a failed download is removed in handleErrorResponse
					// without any alert.
					message.setIgnoreErrors(true);
				}
			}
		} else {
			Log.w(TAG, "Moxi is null for fetch");
		}
	}
	
	/**
	 * The reinitialize flag clears both the received flag and the manager's hasRecordings before
	 * fetching. The method returns true even when fetch queued nothing because a download was
	 * already pending or the processor was null.
	 */
	public boolean getRecordings(boolean reinitialize, boolean front) {	
		_initialRequestError = null;
		
		if (reinitialize) {
			_receivedRecordings = false;
			getDvr().setHasRecordings(false);
		}
	
		fetch(EnumSet.of(IDVRGetAction.EDVRGetActionFlags.DVR_GET_RECORDINGS, IDVRGetAction.EDVRGetActionFlags.DVR_GET_DEFAULTS, IDVRGetAction.EDVRGetActionFlags.DVR_GET_TRANSCODER), front);
		return true;
	}
	
	public boolean schedule(IDVRScheduleAction action) {
		boolean result = true;
		IMoxi processor = getDvr().getMoxi();
		
		if (processor != null) {
			// Schedule requests use their own policy, differing from the one in sendSet only in
			// the first argument (1 here, 3 there).
			URLRetryPolicy retryPolicy = new URLRetryPolicy(1, 120, 1, IURLRetryPolicy.URLRetryFallbackPolicy.URLRetryFallbackLinear);
			String servletName = null;
			if(MoxiSharedPreferences.getInstance().getString("mobile_dvr_source", "moxi").equalsIgnoreCase("mr")) {
				servletName = MoxiSharedPreferences.getInstance().getString("webservice_url_portal_dvr_remotecc", null);
			}
			// The front flag is true only when the action carries a conflict, so a conflict
			// follow-up goes ahead of other queued messages.
			processor.getMessageQueue().message("dvr.schedule", "schedule", 1, servletName, action, this, retryPolicy, action.getConflict() == null ? false : true, true);
		} else {
			Log.w(TAG, "Moxi is null for schedule");
			result = false;
		}
		
		return result;
	}
	
	/**
	 * Queues a "dvr.manage" set that is never placed at the front; its response is routed to
	 * handleSCDResponse.
	 */
	private void sendSet(IDVRAction action) {
		IMoxi processor = getDvr().getMoxi();
		
		if (processor != null) {
			URLRetryPolicy retryPolicy = new URLRetryPolicy(3, 120, 1, IURLRetryPolicy.URLRetryFallbackPolicy.URLRetryFallbackLinear);
			
			String servletName = null;
			if(MoxiSharedPreferences.getInstance().getString("mobile_dvr_source", "moxi").equalsIgnoreCase("mr")) {
				servletName = MoxiSharedPreferences.getInstance().getString("webservice_url_portal_dvr_remotecc", null);
			}
			processor.getMessageQueue().message("dvr.manage", "set", 1, servletName, action, this, retryPolicy, false, false);
		} else {
			Log.w(TAG, "Moxi is null for sendSet");
		}
	}
	
	public boolean cancelRecordings(final List<IDVRRecording> recordings) {
		sendSet(new DVRCancelAction(recordings));
		return true;
	}
	
	public boolean stopRecordings(final List<IDVRRecording> recordings) {
		// Sends the same DVRCancelAction as cancelRecordings.
		sendSet(new DVRCancelAction(recordings));
		return true;
	}

	public boolean deleteRecordings(final List<IDVRRecording> recordings) {
		sendSet(new DVRDeleteAction(recordings));
		return true;
	}
	
	private void updateDVRDefaults() {
	}
	

	/**
	 * Returns true when the caller should stop, meaning the response has an error or a status
	 * other than 200. When an error will not be retried, the message is removed from the queue and
	 * passed back through ref. An alert appears only if that message was found and does not ignore
	 * errors: 502 or 504 show the portal DVR alert, and any other status uses the response's own
	 * display. Example: a download failing with 500 is removed silently because fetch set ignore
	 * errors.
	 */
	private boolean handleErrorResponse(IURLRequestDelegate response, RCCOutgoingMessageRef ref) {
		boolean handled = false;
		
		if (response.getError() != null) {
			Log.e(TAG, "RemoteCC response error: " + response.getError().getErrorString() + " name=" + response.getRequest().getName());
			
			IMoxi processor = getDvr().getMoxi();
			
			if (!response.getRequest().willRetry()) {
				IRCCOutgoingMessage message = null;
				
				if ((processor != null) && (processor.getMessageQueue() != null)) {
					message = (IRCCOutgoingMessage) processor.getMessageQueue().removeMessageForRequest(response.getRequest(), false);
				}
				
				if (ref != null) {
					//return the removed message
					ref.setMessage(message);
				}
				
				if ((message != null) && !message.isIgnoreErrors()) {
					switch (response.getStatusCode()) {
						case 502:
						case 504:
							if (!response.getRequest().willRetry()) {
								MoxiSharedPreferences.displayAlert("alert_portal_dvr_error", null, (processor != null) ? processor.getName() : null, String.valueOf(response.getStatusCode()));
							}
							break;
							
						default:
							response.displayError();
							break;
					}
				}
			}
			
			BaseApplication.sendNotification(new Intent("dvr_request_complete"));
			handled = true;
		} else if (response.getStatusCode() != 200) {
			Log.w(TAG, String.format("RemoteCC unexpected response: %d", response.getStatusCode()));
			MoxiSharedPreferences.displayAlert("alert_portal_response_error", null, String.valueOf(response.getStatusCode()));
			BaseApplication.sendNotification(new Intent("dvr_request_complete"));
			handled = true;
		}
		
		return handled;
	}
	
	/**
	 * Captures the active message now, because parsing runs later on the write queue when another
	 * message may be active. Nothing is queued or suspended when the processor is null.
	 */
	private void handleRecordingsResponse(IURLDataDelegate response, boolean log, boolean reload) {
		if (LogManager.isDebug()) Log.d(TAG, "handleRecordingsResponse");
		
		boolean handleError = handleErrorResponse(response, null);
		
		if (!handleError) {
			IDVRManager dvr = getDvr();
			IMoxi moxi = (dvr != null) ? dvr.getMoxi() : null;
			
			if (moxi != null) {
				//Holds up all future calls to processResponse until this call is done with
				moxi.getMessageQueue().setSuspended(true);
				
				IRCCIncomingMessage message = new RCCIncomingMessage(response.getBuffer(), (IRCCOutgoingMessage) moxi.getMessageQueue().getActiveMessage(), false);

				Runnable parse = new DVRRecordingsOperation(getDvr(), message, reload);
				dvr.addWrite(true, parse);
			}
		}
	}
	
	public void handleGetRecordingsResponse(IURLRequestDelegate response) {
		// Download responses are full reloads, so the reload flag is true.
		handleRecordingsResponse((IURLDataDelegate) response, true, true);
	}
	
	public void handleSCDResponse(IURLRequestDelegate response) {
		boolean handleError = handleErrorResponse(response, null);
		
		if (!handleError) {
			handleRecordingsResponse((IURLDataDelegate) response, true, false);
		}
	}
	
	/**
	 * A failed schedule is undone only once the request will not retry, because ref gets a message
	 * only then. Undoing means restoring the recording's backed-up options and reverting the
	 * action. A successful response is parsed like a recordings response without full reload.
	 */
	public void handleScheduleResponse(IURLRequestDelegate response) {
		RCCOutgoingMessageRef ref = new RCCOutgoingMessageRef();
		boolean handleError = handleErrorResponse(response, ref);
		
		if (handleError) {
			IRCCOutgoingMessage message = ref.getMessage();
			
			if (message != null) {
				IDVRScheduleAction scheduleAction = (DVRScheduleAction) message.getAction();
				scheduleAction.getRecording().restoreOptionsFromBackup();
				scheduleAction.revert();
				BaseApplication.sendNotification(new Intent("dvr_update"));
			}
		} else {
			handleRecordingsResponse((IURLDataDelegate) response, true, false);
		}
	}
	
	/**
	 * Scans the queue of the account's DVR processor for a name starting "dvr.download"; returns
	 * false when there is no processor or queue.
	 */
	public boolean hasRecordingsRequest() {
		boolean retFlag = false;
		if (getDvr().getMoxi() != null && getDvr().getMoxi().getAccount().getMoxiWithDVR().getMessageQueue() != null) {
			IMessageManager messageManager = getDvr().getMoxi().getAccount().getMoxiWithDVR().getMessageQueue();
			for (IOutgoingMessage message : messageManager.getQueue()) {
				String name = message.getName();
				if (name.startsWith("dvr.download")) {
					retFlag = true;
					break;
				}
			}
		}
		return retFlag;
	}

	public boolean hasSchedulingRequest() {
		boolean retFlag = false;
		if (getDvr().getMoxi() != null && getDvr().getMoxi().getAccount().getMoxiWithDVR().getMessageQueue() != null) {
			IMessageManager messageManager = getDvr().getMoxi().getAccount().getMoxiWithDVR().getMessageQueue();
			for (IOutgoingMessage message : messageManager.getQueue()) {
				String name = message.getName();
				if (name.startsWith("dvr.schedule")) {
					retFlag = true;
					break;
				}
			}
		}
		return retFlag;
	}
	
	/**
	 * A parser error shows an alert, and code 7011 uses the program title, or the
	 * "default_recording_title" preference when the title is missing. Without a parser error, a
	 * schedule action either raises a conflict or is resolved and may keep its message by
	 * returning false from processedResponse. Any other action marks recordings received and
	 * processes them.
	 */
	private void handleWriteOperationCompletion(DVRRecordingsOperation operation) {
		IMoxi processor = getDvr().getMoxi();
		
		if (processor != null) {
			IRCCIncomingMessage message = operation.getMessage();
			IMessageManager messageQueue = processor.getMessageQueue();
			boolean removeMessage = true;
			
			if (message.getParserError() != null) {
				Log.e(TAG, "Remote CC write operation failed: " + message.getParserError().getErrorString());
			
				switch (message.getParserError().getErrorCode()) {
					case 7011: // delete failed
						String alertString = message.getParserError().getErrorParam("user_program_title");
						
						if (alertString == null) {
							alertString = MoxiSharedPreferences.getInstance().getString("default_recording_title", "");
						}
						
						MoxiSharedPreferences.displayAlert("alert_dvr_delete_error", null, alertString);
						break;
						
					default:
						MoxiSharedPreferences.displayAlert("alert_portal_parsing_error", null, String.valueOf(message.getParserError().getErrorCode()));
						break;
				}
				
				BaseApplication.sendNotification(new Intent("dvr_request_complete"));
			}
			
			if (message.getParserError() == null) {
				IExternalAction legacyAction = null;
			
				if (message.getOutgoingMessage() != null) {
					legacyAction = message.getOutgoingMessage().getAction();
				} else {
					Log.w(TAG, "no outgoing message");
				}
				
				if (legacyAction instanceof DVRScheduleAction) {
					IDVRScheduleAction action = (IDVRScheduleAction) legacyAction;
					
					if (action.unresolvedConflict() != null) {
						//keep queue suspended until user deals with conflict
						processor.getMessageQueue().setSuspended(true);
						// The saved id travels in the intent so the receiver can fetch the action
						// with getConflictAction.
						int scheduledActionId = saveConflictAction(action);
						Intent intent = new Intent("dvr_conflict");
						intent.putExtra("scheduled_action_id", scheduledActionId);
						BaseApplication.sendNotification(intent);
						
						BaseApplication.sendNotification(new Intent("dvr_request_complete"));
					} else {
						action.resolved();
						processRecordings();
						removeMessage = action.processedResponse(message);
					}
				} else {
					// This branch runs only without a parser error, so the flag becomes true here.
					_receivedRecordings = _receivedRecordings || (message.getParserError() == null);
					
					updateDVRDefaults();
					processRecordings();
				}
			}
			
			// Stays true on the conflict and error paths, so the outgoing message is removed on
			// those paths too.
			if (removeMessage) {
				messageQueue.removeMessage(message.getOutgoingMessage());
			}
			
			getDvr().operationCompleted(operation);
			// Resumes the queue on every path once the processor is non-null, including after the
			// conflict branch set it suspended.
			messageQueue.setSuspended(false);
		}
	}
	
	/**
	 * Applies request statuses to all recordings and then to the updated ones before the manager's
	 * own processing.
	 */
	private void processRecordings() {
		processRecordings(getDvr().getAllRecordings());
		processRecordings(getDvr().updatedRecordings());
		
		getDvr().processRecordings();
	}
	
	/**
	 * "beingwatched" shows an alert and restores the showing status; "ns_insufficientdisk" marks
	 * the recording deleted and shows an alert; "notfound" marks it deleted silently. Other
	 * non-success statuses are ignored. Each status is cleared afterwards, so the same alert is
	 * not raised on the next pass.
	 */
	private void processRecordings(List<IDVRRecording> recordings) {
		Iterator<IDVRRecording> iter = recordings.iterator();
		
		while (iter.hasNext()) {
			IDVRRecording recording = iter.next();

			String recordingStatus = recording.getRequestStatus();
			if ((recordingStatus != null) && !recordingStatus.contentEquals("success")) {
				if (recordingStatus.contentEquals("beingwatched")) {
					MoxiSharedPreferences.displayAlert("alert_dvr_inuse_error", null, recording.getTitle());
					recording.setUpdateStatus(recording.getShowingStatus());
				} else if (recordingStatus.contentEquals("ns_insufficientdisk")) {
					recording.setUpdateStatus(IDVRRecording.DVRShowingStatus.DVRShowingStatusDeleted);
					MoxiSharedPreferences.displayAlert("alert_dvr_space_error", null, recording.getTitle());
				} else if (recordingStatus.contentEquals("notfound")) {
					recording.setUpdateStatus(IDVRRecording.DVRShowingStatus.DVRShowingStatusDeleted);
				}
			}
			
			recording.setRequestStatus(null);
		}
	}
	
	/**
	 * Returns 0, then 1, then 2 and so on. Because ids rise, append always adds at the end of the
	 * sparse array.
	 */
	public synchronized int saveConflictAction(IDVRScheduleAction scheduledAction) {
		int returnId = savedScheduledActionsId;
		
		savedScheduledActionsId++;
		_savedScheduledActions.append(returnId, new ConflictActionState(scheduledAction));
		
		return returnId;
	}

	public synchronized IDVRScheduleAction getConflictAction(int scheduledActionId) {
		return _savedScheduledActions.get(scheduledActionId).getAction();
	}

	public synchronized void removeConflictAction(int scheduledActionId) {
		_savedScheduledActions.remove(scheduledActionId);
	}
	
	public synchronized void setConflictActionShown(int scheduledActionId) {
		_savedScheduledActions.get(scheduledActionId).setShown();
	}
	
	/**
	 * Returns unshown ids in ascending key order. Example: saved ids 0, 1 and 2 with 1 shown gives
	 * [0, 2].
	 */
	public synchronized List<Integer> getUnshownConflictActions() {
		List<Integer> array = new ArrayList<Integer>();
		
		for (int i = 0; i < _savedScheduledActions.size(); i++) {
			int scheduledActionId = _savedScheduledActions.keyAt(i);
			ConflictActionState state = _savedScheduledActions.get(scheduledActionId);
			
			if (!state.isShown()) {
				array.add(scheduledActionId);
			}
		}
		
		return array;
	}
}
