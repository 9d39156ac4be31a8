/*
 * Declares the guide's query and update surface over the guide database: the covered time span,
 * station line-up queries and per-station user settings, showing lookups by channel, schedule,
 * program, series or external id, filtered showing and program searches, and program and series
 * lookups. Many lookups hand back a raw Cursor over guide rows, while others return model objects;
 * stations, showings and programs are linked through the ids these methods take.
 */
package com.brivivik.whs.model.guide.epg;

import android.database.Cursor;

import com.brivivik.whs.model.guide.epg.model.IProgram;
import com.brivivik.whs.model.guide.epg.model.ISeries;
import com.brivivik.whs.model.guide.epg.model.IShowing;
import com.brivivik.whs.model.guide.epg.model.IStationChannel;
import com.brivivik.whs.model.guide.epg.model.Showing;
import com.brivivik.whs.model.guide.epg.model.StationChannel;
import com.brivivik.whs.model.guide.filters.IGuideFilter;
import com.brivivik.whs.model.guide.protocols.IProgramBase;
import com.brivivik.whs.model.guide.protocols.IShowingBase;
import com.brivivik.whs.model.guide.protocols.IStationBase;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The program guide: stations, showings and programs of the guide database. Dates passed as int
 * are epoch seconds.
 */
public interface IGuideManager {
    /**
     * Returned as Calendar values, unlike the int epoch-second dates the query methods take.
     */
    Calendar getFirstDateTime();
    Calendar getLastDateTime();
    /** Reopens the guide data. */
    void reload();

    /** All stations by identity. */
    Map<String, IStationBase> getStations();
    List<IStationBase> sortedLineup();
    /**
     * The filter types, service tiers and sort choose which station rows the cursor holds and in
     * what order.
     */
    Cursor getAllStations(List<IStationBase.EFilterTypes> filterTypes, List<IStationBase.EStationServiceTier> channelTypes, IStationBase.EStationSort sort);
    /**
     * A station channel is addressed either by station id plus major channel, as here and in the
     * tunable and recordable checks, or by its own station-channel id.
     */
    IStationChannel getChannelDetails(int stationId, int majorChannel);
    IStationChannel getStationChannelDetails(int stationChannelId);
    boolean isStationChannelTunable(int stationId, int majorChannel);
    boolean isStationChannelRecordable(int stationId, int majorChannel);
    boolean toggleStationVisibility(IStationChannel station);
    void toggleFavoriteStation(IStationChannel station);
    void setStationUserHidden(long stationChannelID, boolean hidden);
    void setStationFavorite(long stationChannelID, boolean favorite);
    void setStationServiceTier(IStationBase.EStationServiceTier stationServiceTier);
    void setRootCategories(String[] roots);
    void updatePCStatusStations(ArrayList<StationChannel> allStations, ArrayList<String> arrayLocked, ArrayList<String> arrayUnlocked);
    void updateUserAllTunableStations(int value);
    void updateUserAllFavoriteStations(int value);
    void updateUserAllLockedStations(int value);
    /** The guide's schedule attribute id of HD, a 1-based bit position of the schedule flags. */
    Cursor selectScheduleHdMask();

    Showing getShowingDetails(int scheduleId);
    IShowing getCurrentShowingWithChannelId(int channelId, int date);
    Cursor getCurrentShowingsCursor(int date);
    Cursor getShowingsWithChannelID(int channelID);
    Cursor getShowingsWithExternalId(String externalId);
    Cursor getShowingsWithProgramId(String programId, int startDate, int excludingShowingId, boolean visibleStations);
    /**
     * The excluding ids name a program or showing to leave out of the result, and visibleStations
     * restricts it to visible stations.
     */
    Cursor getShowingsWithSeriesId(String seriesId, int startDate, int excludingProgramId, int excludingShowingId, boolean visibleStations);
    Cursor getNextShowingsWithSeriesIds(String seriesIds, int date, boolean visibleStations);
    Cursor getUpcomingEpisodes(int station_major_channel, String serieId, int season, String episode, int limit);
    Map<String, IShowing> showingsOnBetweenStart(Date start, Date end, Map<String, IShowing> existingShowings, IGuideFilter filter, int maximum, boolean hadMoreShowings);
    /**
     * The extra station set narrows the search of the overload above; both take the showings
     * already held and a maximum count.
     */
    Map<String, IShowing> showingsOnBetweenStart(Date start, Date end, Map<String, IShowing> existingShowings, IGuideFilter filter, int maximum, boolean hadMoreShowings, Set<IStationChannel> stations);
    Map<String, IShowing> showingsForFilter(IGuideFilter filter, Map<String, IShowing> existingShowings, int maximum, boolean hadMoreShowings);
    List<IProgram> programsForFilter(IGuideFilter filter, int maximum, boolean hadMorePrograms);
    Date nearestDateInRange(Date date);
    IShowingBase showingForShowing(IShowingBase original);
    List<IShowingBase> reduceShowingsToVisibleStations(List<IShowingBase> showings);

    /**
     * A program can be found by guide id or by external id, and its series is looked up from the
     * program.
     */
    ISeries seriesForProgram(IProgramBase program);
    IProgramBase programWithID(String identity);
    IProgramBase programWithExternalID(String externalId);
}
