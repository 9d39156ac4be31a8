package com.brivivik.whs.model.guide.epg.model;

import com.brivivik.whs.model.dvr.recordings.IDVRRecording;
import com.brivivik.whs.model.guide.protocols.IShowingBase;

/**
 * A showing of the guide, with its schedule flags and recording state.
 */
public interface IShowing extends IShowingBase {
    /** Length in milliseconds. */
    long getDuration();
    EScheduleFlags getScheduleFlags();
    ECaptionFlags getCaptionFlags();
    ESuitabilityFlags getSuitabilityFlags();
    IDVRRecording.DVRShowingStatus getShowingStatus();
    /** Row of the cursor the showing was bound from. */
    int getPosition();
}
