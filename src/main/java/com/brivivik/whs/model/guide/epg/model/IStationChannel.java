package com.brivivik.whs.model.guide.epg.model;

import com.brivivik.whs.model.guide.protocols.IGenericStationChannelBase;

/**
 * A station channel of the guide line-up.
 */
public interface IStationChannel extends IGenericStationChannelBase {
}
