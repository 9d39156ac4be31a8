package com.brivivik.whs.model.dvr.remote;

import com.brivivik.whs.app.IMoxiError;
import com.brivivik.whs.model.dvr.recordings.IDVRRecording;
import com.brivivik.whs.util.network.IURLResponseDelegate;

import java.util.List;

/**
 * Client of a DVR reached through the portal: fetches recordings, sends schedule, cancel, stop and
 * delete requests, and keeps schedule actions waiting on a conflict choice.
 */
public interface IRemoteDVR extends IURLResponseDelegate
{
    boolean hasRecordingsRequest();
    boolean hasSchedulingRequest();
    boolean getRecordings(boolean reinitialize, boolean front);

    boolean schedule(IDVRScheduleAction request);
    boolean cancelRecording(IDVRRecording recording);
    boolean cancelRecordings(List<IDVRRecording> recordings);
    boolean stopRecording(IDVRRecording recording);
    boolean stopRecordings(List<IDVRRecording> recordings);
    boolean deleteRecording(IDVRRecording recording);
    boolean deleteRecordings(List<IDVRRecording> recordings);

    IMoxiError getInitialRequestError();
    void setInitialRequestError(IMoxiError error);

    IDVRScheduleAction getConflictAction(int scheduledActionId);
    void setConflictActionShown(int scheduledActionId);
    void removeConflictAction(int scheduledActionId);
    List<Integer> getUnshownConflictActions();
}
