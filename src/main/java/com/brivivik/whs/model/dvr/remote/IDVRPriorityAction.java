package com.brivivik.whs.model.dvr.remote;

/**
 * Changes the priority of a series recording.
 */
public interface IDVRPriorityAction extends IDVRUpdateAction
{
}
