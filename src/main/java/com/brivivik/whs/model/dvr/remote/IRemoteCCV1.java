package com.brivivik.whs.model.dvr.remote;

/**
 * Remote DVR client for the first portal DVR protocol.
 */
public interface IRemoteCCV1 extends IRemoteDVR
{
}
