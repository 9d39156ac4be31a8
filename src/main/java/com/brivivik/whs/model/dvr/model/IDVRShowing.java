package com.brivivik.whs.model.dvr.model;

import com.brivivik.whs.model.guide.protocols.IShowingBase;

/**
 * A showing as the DVR reports it; its fields are filled while a portal message is parsed.
 */
public interface IDVRShowing extends IDVRRoot, IShowingBase
{
    void setLive(boolean live);

    EScheduleFlags getFlags();
    void setFlags(EScheduleFlags flags);
    ESuitabilityFlags getAdvisoryFlags();
    void setAdvisoryFlags(ESuitabilityFlags advisoryFlags);
}
