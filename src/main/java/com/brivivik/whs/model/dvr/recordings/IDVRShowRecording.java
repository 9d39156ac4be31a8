package com.brivivik.whs.model.dvr.recordings;

import java.util.Calendar;

/**
 * A recording of a single showing, on its own or as an episode of a series recording.
 */
public interface IDVRShowRecording extends IDVRRecording
{
    /** True when this recording's start or end lies closer to the original times than other's. */
    boolean betterMatchThan(IDVRShowRecording other, Calendar origStart, Calendar origEnd);

    boolean isResumable();

    IDVRSeriesRecording getSeriesRecording();
    void setSeriesRecording(IDVRSeriesRecording series);
    String getSeriesIdentity();
}
