package com.brivivik.whs.model.guide.protocols;

import android.util.Log;

import com.brivivik.whs.player.IStreamingService;

/**
 * Something that can be streamed to this device: a station, a showing or a VOD asset.
 */
public interface IStreamable {
    /**
     * Where a stream may be watched. The value equals the ordinal, and is the number stored in
     * the streamable / geo_restrictions columns.
     */
    enum EStreamableGeoRestrictions {
        STREAMABLE_IN_HOME_OR_ON_NETWORK,
        STREAMABLE_IN_COUNTRY,
        STREAMABLE_ANYWHERE;

        private static final String TAG = EStreamableGeoRestrictions.class.getSimpleName();

        public int getValue() {
            return ordinal();
        }

        /**
         * Unknown values log a warning and give the most restrictive STREAMABLE_IN_HOME_OR_ON_NETWORK.
         */
        public static EStreamableGeoRestrictions get(int value) {
            if (value >= 0 && value < values().length) {
                return values()[value];
            }
            Log.w(TAG, "Could not get value:" + value + " (using default)");
            return STREAMABLE_IN_HOME_OR_ON_NETWORK;
        }
    }

    boolean isStreamable();
    boolean isEntitled();
    boolean isSubscribed();
    boolean isSubscribable();
    boolean isLicensed();
    boolean isPlatformSupported();
    String getPlatforms();
    boolean hasStreamingService();
    IStreamingService getStreamingService();
    boolean isLocationValid();
    /** The restriction as the value of an {@link EStreamableGeoRestrictions}. */
    Integer getGeoRestrictions();
    String getCountries();
    String getStreamUrl();
    String getDrmType();
    boolean hasDrmTypeValidation();
}
