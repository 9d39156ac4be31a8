package com.brivivik.whs.model.guide.protocols;

/**
 * Titles of a program and of its episode, as shown, searched and sorted.
 */
public interface IEpisodicBase {
    String getTitle();
    String getSearchableTitle();
    String getSortableTitle();
    String getEpisodeTitle();
    String getSearchableEpisodeTitle();
    String getSortableEpisodeTitle();
}
