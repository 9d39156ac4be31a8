/*
 * Declares a series recording: a recording with series options, a series station id and cancel and
 * delete flags, plus the episodes scheduled under it, added or removed singly or in bulk and read
 * back as string-keyed maps or lists.
 */
package com.brivivik.whs.model.dvr.recordings;

import java.util.List;
import java.util.Map;

/**
 * A series recording: a template with series options and the episodes scheduled under it.
 */
public interface IDVRSeriesRecording extends IDVRRecording
{
    IDVRSeriesOptions getSeriesOptions();
    String getSeriesStationID();

    boolean isCancelable();
    boolean isDeletable();

    void addScheduledEpisode(IDVRShowRecording scheduledEpisode);
    void addScheduledEpisodes(List<IDVRShowRecording> episodesForSeries);
    void removeScheduledEpisode(IDVRShowRecording recording);
    void removeAllScheduledEpisodes(boolean recorded);

    IDVRShowRecording getRecentEpisode();
    Map<String, IDVRShowRecording> getScheduledEpisodes();
    Map<String, IDVRShowRecording> getAllEpisodes();
    List<IDVRShowRecording> getUpdateEpisodes();
}
