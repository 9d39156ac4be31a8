package com.brivivik.whs.model.guide.protocols;

import com.brivivik.whs.model.dvr.recordings.IDVRRecordingOptions;
import com.brivivik.whs.util.db.ISQLiteManager;
import com.brivivik.whs.util.parentalcontrols.ParentalControls;

import java.util.Calendar;
import java.util.List;

/**
 * One airing of a program on a station: a guide showing, a recording or a VOD asset.
 */
public interface IShowingBase extends IBindable, IStreamable {
    /**
     * The schedule flags bit mask (schedule.schedule_flags). The HD bit is read from the guide
     * data by setHdMask and is 256 until then.
     */
    class EScheduleFlags {
        private static final int NEW_MASK = 1;

        private static int s_hdMask = 256;

        private final int _value;

        public EScheduleFlags(int value) {
            _value = value;
        }

        public static void setHdMask(int mask) {
            s_hdMask = mask;
        }

        public int getValue() {
            return _value;
        }

        public boolean isNew() {
            return (_value & NEW_MASK) != 0;
        }

        public boolean isHDTV() {
            return (_value & s_hdMask) != 0;
        }
    }

    /**
     * The content suitability (advisory) bit mask of a showing.
     */
    class ESuitabilityFlags {
        private final int _value;

        public ESuitabilityFlags(int value) {
            _value = value;
        }

        public int getValue() {
            return _value;
        }
    }

    /**
     * The caption bit mask of a showing.
     */
    class ECaptionFlags {
        private final int _value;

        public ECaptionFlags(int value) {
            _value = value;
        }

        public int getValue() {
            return _value;
        }
    }

    /**
     * Whether an airing is live; the ordinal is the stored sched_live value (1 = live).
     */
    enum EShowingLiveTape {
        LIVETAPE_UNKNOWN,
        LIVETAPE_LIVE
    }

    Calendar getStartDate();
    void setStartDate(Calendar startDate);
    Calendar getEndDate();
    void setEndDate(Calendar endDate);
    /** Start in epoch milliseconds. */
    long getStartTimeInterval();
    /** End in epoch milliseconds. */
    long getEndTimeInterval();

    IStationBase getStation();
    void setStation(IStationBase station);
    IProgramBase getProgram();
    void setProgram(IProgramBase program);

    String getTitle();
    String getSortableTitle();
    String getSortableEpisodeTitle();
    IProgramBase.EProgrammingType getType();
    boolean isEpisode();
    boolean isSeriesTemplate();

    int getTvRating();
    void setTvRating(int tvRating);
    int getPremiere();
    void setPremiere(int premiere);

    boolean isRecordable();
    boolean isLive();
    boolean isRepeat();
    boolean isHD();
    boolean isPPV();
    int getCost();
    boolean isImpulse();
    Calendar getPurchaseCutoff();
    int getPpvBlock();
    List<? extends IShowingBase> getShowingsInBlock();
    boolean hasRecordings();
    ParentalControls.EPCLockType getLockType();

    int compare(IShowingBase compare);
    int compareTime(IShowingBase compare);
    int compareStationChannel(IShowingBase compare);
    int compareStationChannelByName(IShowingBase compare);
    int onAirAt(Calendar airTime, IDVRRecordingOptions options);
    boolean onAirBetween(Calendar start, Calendar end);

    String upsertDB(ISQLiteManager sqliteManager);
}
