package com.brivivik.whs.model.dvr.model;

import com.brivivik.whs.model.guide.protocols.ICastCrewBase;
import com.brivivik.whs.model.guide.protocols.IProgramBase;

import java.util.Calendar;

/**
 * A program as the DVR reports it; its fields are filled while a portal message is parsed or
 * copied from a guide program.
 */
public interface IDVRProgram extends IDVRRoot, IProgramBase
{
    void setSortableTitle(String sortableTitle);
    void setSearchableTitle(String searchableTitle);
    void setSortableEpisodeTitle(String sortableEpisodeTitle);
    void setSearchableEpisodeTitle(String searchableEpisodeTitle);
    void setSearchableDescription(String searchableDescription);
    void setCastCrew(ICastCrewBase castCrew);
    void setSeriesID(String seriesId);
    void setType(EProgrammingType type);
    void setStarRating(int rating);
    void setMpaaRating(int rating);
    void setOriginalAirDate(Calendar date);
}
