package com.brivivik.whs.model.guide.protocols;

import android.graphics.Bitmap;
import android.util.Log;

import com.brivivik.whs.util.db.ISQLiteManager;

/**
 * A station on a channel of the line-up, with the user's and the account's settings for it.
 */
public interface IStationBase extends IBindable, IStreamable {
    /**
     * Station list filters.
     */
    enum EFilterTypes {
        FILTER_FAVORITE,
        FILTER_VISIBLE,
        FILTER_HIGH_DEFINITION,
        FILTER_STREAMING_ONLY
    }

    /**
     * The access type found in a station's name; values()[i] matches group i of the
     * "station_access_types" labels.
     */
    enum EStationAccess {
        STATION_ACCESS_STANDARD,
        STATION_ACCESS_VOD
    }

    /**
     * The value is the station_channel.cl_service_tier column (4 = pay-per-view, 1000 = VOD).
     */
    enum EStationServiceTier {
        STATION_SERVICETIER_INVALID(0),
        STATION_SERVICETIER_BASIC(1),
        STATION_SERVICETIER_EXTENDED_BASIC(2),
        STATION_SERVICETIER_PREMIUM(3),
        STATION_SERVICETIER_PAYPERVIEW(4),
        STATION_SERVICETIER_MUSIC(5),
        STATION_SERVICETIER_LOCAL(6),
        STATION_SERVICETIER_GOVERNMENT(7),
        STATION_SERVICETIER_EDUCATIONAL(8),
        STATION_SERVICETIER_VOD(1000);

        private static final String TAG = EStationServiceTier.class.getSimpleName();

        private final int _value;

        private EStationServiceTier(int value) {
            _value = value;
        }

        public int getValue() {
            return _value;
        }

        /**
         * Unknown values log a warning and give STATION_SERVICETIER_INVALID.
         */
        public static EStationServiceTier get(int value) {
            for (EStationServiceTier tier : values()) {
                if (tier._value == value) {
                    return tier;
                }
            }
            Log.w(TAG, "Could not get value:" + value + " (using default)");
            return STATION_SERVICETIER_INVALID;
        }
    }

    /**
     * Station orders; the ordinal is the value of the "station_sort" preference.
     */
    enum EStationSort {
        SORT_STATIONS_BY_NUMBER,
        SORT_STATIONS_BY_NAME,
        SORT_STATIONS_LIKE_MOXI
    }

    int getTmsid();
    String getTmsidString();
    int getStationChannelId();
    int getMajorChannelNumber();
    int getMinorChannelNumber();
    String getFullChannelNumber();
    String getSortableName();
    EStationServiceTier getServiceTier();
    Bitmap getStationLogo();

    boolean isTunable();
    void setTunable(boolean value);
    void setSubscribed(boolean value);
    boolean isVisible();
    boolean isBlocked();
    void setBlocked(boolean value);
    boolean isRecordable();
    boolean isPPV();
    boolean isHD();
    boolean isFavorite();
    void setFavorite(boolean value);
    boolean isTypeHidden();
    void setTypeHidden(boolean value);
    boolean isUserHidden();
    void setUserHidden(boolean value);
    boolean isHidden();
    void setHidden(boolean value);

    int getStreamable();
    String getStreamUrl(boolean bLiveTv);
    int getStreamWanLive();
    int getStreamWanDvrInprogress();
    int getStreamWanDvrComplete();

    boolean isEqualToStation(IStationBase other);
    int compare(IStationBase other);
    int compareChannelNumber(IStationBase other);
    int compareByName(IStationBase comparisonStation);
    /** Compares in the order chosen by the station sort setting. */
    int compareWithSetting(IStationBase comparisonStation);

    String upsertDB(ISQLiteManager database);
    String upsertLocalDB(ISQLiteManager database);
    String updatePCStatusDB(ISQLiteManager database);
}
