package com.brivivik.whs.model.dvr.remote;

import com.brivivik.whs.model.dvr.recordings.IDVRConflict;
import com.brivivik.whs.model.dvr.recordings.IDVRConflictChoice;
import com.brivivik.whs.model.dvr.recordings.IDVRRecording;
import com.brivivik.whs.model.message.IRCCIncomingMessage;

/**
 * Schedules a recording; keeps the conflict the portal reports and the choice that resolves it.
 */
public interface IDVRScheduleAction extends IDVRAction
{
    IDVRRecording getRecording();

    IDVRConflict createConflict(IDVRConflict.EDVRConflictStatus status);
    IDVRConflict getConflict();
    IDVRConflict unresolvedConflict();
    void setResolution(IDVRConflictChoice resolution);
    void resolveMakingRoom();
    void resolved();

    boolean makeRoom();
    void setMakeRoom(boolean value);

    /** Returns whether the message that carried this action can leave the queue. */
    boolean processedResponse(IRCCIncomingMessage response);
}
