package com.brivivik.whs.model.dvr.remote;

/**
 * Changes the options of an existing recording.
 */
public interface IDVRUpdateAction extends IDVRScheduleAction
{
}
