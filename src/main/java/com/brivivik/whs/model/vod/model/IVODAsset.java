/*
 * Extends the showing, program and rental views with the catalog fields of a VOD title: rating
 * systems, run time, license window, price and rental period, and ids that tie it to its movie,
 * preview, series, program and service. Its media is reached through its resources and through
 * separate movie and preview showings. Purchase and rental state is queried on the asset itself.
 */
package com.brivivik.whs.model.vod.model;

import com.brivivik.whs.model.guide.epg.model.IProgram;
import com.brivivik.whs.model.guide.epg.model.ISeries;
import com.brivivik.whs.model.guide.epg.model.IShowing;
import com.brivivik.whs.model.guide.epg.model.IStationChannel;
import com.brivivik.whs.model.guide.protocols.IStationBase;

import java.util.Calendar;
import java.util.List;
import java.util.Set;

/**
 * A VOD title of the catalog. It acts as both the showing and the program, and as the rental
 * once rented.
 */
public interface IVODAsset extends IShowing, IProgram, IVODRental {
    void close();

    String getImageId();
    int getMovieRatingSystem();
    int getTvRatingSystem();
    boolean isClosedCaptioning();
    /** Run time in minutes. */
    int getRunTimeInt();
    /**
     * Text form of the run time, next to the minutes from getRunTimeInt.
     */
    String getRunTime();
    int getYear();
    int getLicenseStart();
    int getLicenseEnd();
    boolean isDispNew();
    boolean isDispLastChance();
    String getMovieId();
    String getPreviewId();
    String getCollectionId();
    boolean hasHd();
    String getNPID();
    String getProvider();
    boolean isSuspendable();
    String getLanguages();
    String getSubtitles();
    int getRentalPeriod();
    int getPrice();
    String getEpisodeId();
    int getSeriesId();
    int getProgramId();
    int getServiceId();
    IVODCategory getRefCategory();
    List<VODResource> getResources();
    /**
     * The movie and the preview each have their own showing.
     */
    VODShowing getMovieShowing();
    VODShowing getPreviewShowing();

    boolean isLicensedForPurchase();
    boolean hasPreview();
    boolean isPurchaseInProgress();
    int getRentalDuration();
    boolean isVisible();
    boolean isRented();
    boolean updateRentalBookmark();

    List<IShowing> getShowings();
    int getShowingsCount();
    void setOriginalAirDate(Calendar date);
    boolean isFinalVersion();
    void setFinalVersion(boolean isFinalVersion);
    ISeries setSeries();
    String getAltEpisodeNumber();
    List<IStationChannel> getStations();
    /**
     * Narrows getStations to the visible stations.
     */
    List<IStationChannel> getVisibleStations();
    boolean onAnyStation(Set<IStationBase> stations);
}
