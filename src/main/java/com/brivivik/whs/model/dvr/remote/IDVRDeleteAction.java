package com.brivivik.whs.model.dvr.remote;

/**
 * Deletes recordings.
 */
public interface IDVRDeleteAction extends IDVRRecordingsAction
{
}
