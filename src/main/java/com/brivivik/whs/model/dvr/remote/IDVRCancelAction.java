package com.brivivik.whs.model.dvr.remote;

/**
 * Cancels scheduled recordings.
 */
public interface IDVRCancelAction extends IDVRRecordingsAction
{
}
