package com.brivivik.whs.views.overlays;

import com.brivivik.whs.model.dvr.recordings.IDVRRecording;

/**
 * An overlay with the details of a showing or recording and a line telling the DVR activity
 * going on for it.
 */
public interface IDetailsOverlay {
    /**
     * @return the activity line for the recording, or null for none
     */
    String activityTextForRecording(IDVRRecording recording);

    /**
     * Shows the activity line, or hides it when the text is empty.
     * @return true if a text is shown
     */
    boolean setActivity(String activityText);
}
