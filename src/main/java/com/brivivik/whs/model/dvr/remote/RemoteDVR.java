/*
 * Base for remote DVR backends. It holds a weak reference to the DVR manager, the
 * received-recordings flag and the error from the initial request. handleResponse dispatches each
 * response by request-name prefix to a handler, and every operation and handler throws
 * UnsupportedOperationException unless a subclass overrides it. The single-recording cancel, stop
 * and delete methods wrap the recording in a one-element list and delegate to the list versions,
 * so subclasses override only those.
 */
package com.brivivik.whs.model.dvr.remote;

import android.util.Log;

import com.brivivik.whs.app.IMoxiError;
import com.brivivik.whs.model.dvr.IDVRManager;
import com.brivivik.whs.model.dvr.recordings.IDVRRecording;
import com.brivivik.whs.util.logging.LogManager;
import com.brivivik.whs.util.network.IURLRequestDelegate;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public abstract class RemoteDVR implements IRemoteDVR {
	private static final String TAG = RemoteDVR.class.getSimpleName();
	
	/**
	 * Weak, so this object does not keep the manager alive; getDvr returns null once the manager
	 * is collected.
	 */
	protected WeakReference<IDVRManager> _dvr;
	/**
	 * Set by subclasses once a parsed response arrives; exposed through receivedRecordings.
	 */
	protected boolean _receivedRecordings;
	protected IMoxiError _initialRequestError;
	
	public RemoteDVR(IDVRManager dvr) {
		_dvr = new WeakReference<IDVRManager>(dvr);
	}
	
	/**
	 * Default reports a pending request; RemoteCCV1 replaces it with a scan of the message queue.
	 */
	public boolean hasRecordingsRequest(){
		return true;
	}
	
	public boolean hasSchedulingRequest(){
		return true;
	}
	
	public boolean getRecordings(boolean reinitialize, boolean front) {
		throw new UnsupportedOperationException("getRecordings");
	}
	
	public boolean schedule(IDVRScheduleAction request) {
		throw new UnsupportedOperationException("schedule");
	}
	
	/**
	 * The list is sized for its single entry, and the result is whatever cancelRecordings returns.
	 */
	public boolean cancelRecording(IDVRRecording recording) {
		List<IDVRRecording> recordingList = new ArrayList<IDVRRecording>(1);
		recordingList.add(recording);
		return cancelRecordings(recordingList);
	}
	
	public boolean cancelRecordings(List<IDVRRecording> recordings) {
		throw new UnsupportedOperationException("cancelRecordings");
	}
	
	public boolean stopRecording(IDVRRecording recording){
		List<IDVRRecording> recordingsList = new ArrayList<IDVRRecording>(1);
		recordingsList.add(recording);
		return stopRecordings(recordingsList);
	}
	
	public boolean stopRecordings(final List<IDVRRecording> recordings) {
		throw new UnsupportedOperationException("stopRecordings");
	}
	
	public boolean deleteRecording(IDVRRecording recording){
		List<IDVRRecording> recordingsList = new ArrayList<IDVRRecording>(1);
		recordingsList.add(recording);
		return deleteRecordings(recordingsList);
	}
		
	public boolean deleteRecordings(final List<IDVRRecording> recordings) {
		throw new UnsupportedOperationException("deleteRecordings");
	}
	
	/**
	 * Checks prefixes in order: "dvr.download", "dvr.schedule", "dvr.manage", then "mate". Any
	 * other name goes to handleUnknownResponse, which throws unless overridden.
	 */
	public void handleResponse(IURLRequestDelegate response) {
		if(LogManager.isDebug()) Log.d(TAG, "Handling response DVR");
		String name = response.getRequest().getName();
		if (name.startsWith("dvr.download")) {
			handleGetRecordingsResponse(response);
		} else if (name.startsWith("dvr.schedule")) {
			handleScheduleResponse(response);
		}else if (name.startsWith("dvr.manage")) {
			handleSCDResponse(response);
		}else if (name.startsWith("mate")) {
			handleMateResponse(response);
		}else {
			handleUnknownResponse(response);
		}
	}
	
	public void handleUnknownResponse(IURLRequestDelegate response) {
		throw new UnsupportedOperationException("handleUnknownResponse");
	}
	
	public void handleMateResponse(IURLRequestDelegate response) {
		throw new UnsupportedOperationException("handleMateResponse");
	}
	
	public void handleSCDResponse(IURLRequestDelegate response) {
		throw new UnsupportedOperationException("handleSCDResponse");
	}
	
	public void handleScheduleResponse(IURLRequestDelegate response) {
		throw new UnsupportedOperationException("handleScheduleResponse");
	}
	
	public void handleGetRecordingsResponse(IURLRequestDelegate response) {
		throw new UnsupportedOperationException("handleGetRecordingsResponse");
	}
	
	public IDVRManager getDvr() {
		return _dvr.get();
	}
	public boolean receivedRecordings() {
		return _receivedRecordings;
	}
	
	public void setReceivedRecordings(boolean receivedRecordings) {
		_receivedRecordings = receivedRecordings;
	}

	@Override
	public IMoxiError getInitialRequestError() {
		return _initialRequestError;
	}

	@Override
	public void setInitialRequestError(IMoxiError error) {
		_initialRequestError = error;
	}
}
