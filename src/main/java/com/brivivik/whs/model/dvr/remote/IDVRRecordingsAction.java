package com.brivivik.whs.model.dvr.remote;

import com.brivivik.whs.model.dvr.recordings.IDVRRecording;
import com.brivivik.whs.model.guide.protocols.IShowingBase;

import java.util.List;

/**
 * A DVR action on a list of recordings.
 */
public interface IDVRRecordingsAction extends IDVRAction
{
    /** The action this request shows for showing when it concerns recording. */
    EDVRAction actionForShowing(IShowingBase showing, IDVRRecording recording);
    List<IDVRRecording> getRecordings();
}
