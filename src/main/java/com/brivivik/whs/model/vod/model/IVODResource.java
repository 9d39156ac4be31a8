/*
 * Declares the read-only view of a playable VOD resource that is bound by identity. It carries two
 * int-backed enums, one for the resource type and one for the audio type, and a set of bit-flag
 * constants for trick-mode restrictions. Each enum's get maps a stored int back to a constant by a
 * linear search over values(). When nothing matches, it logs a warning and returns a default
 * constant instead of null.
 */
package com.brivivik.whs.model.vod.model;

import android.util.Log;

import com.brivivik.whs.model.guide.protocols.IBindable;
import com.brivivik.whs.model.guide.protocols.IStreamable;

public interface IVODResource extends IBindable {
    enum EVODResourceType {
        VOD_RESOURCE_MOVIE(0),
        VOD_RESOURCE_PREVIEW(1);

        private static final String TAG = EVODResourceType.class.getSimpleName();

        private int _value;

        private EVODResourceType(int value) {
            _value = value;
        }

        public int getValue() {
            return _value;
        }

        /**
         * Only 0 and 1 are defined, so an unmatched value such as 7 is logged and mapped to
         * VOD_RESOURCE_MOVIE, meaning this never returns null.
         */
        public static EVODResourceType get(int value) {
            for (EVODResourceType type : EVODResourceType.values()) {
                if (value == type.getValue()) {
                    return type;
                }
            }

            Log.w(TAG, "Could not get value:" + value + " (using default)");
            return VOD_RESOURCE_MOVIE;
        }
    }

    enum EVODAudioType {
        VOD_AUDIO_UNKNOWN(0),
        VOD_AUDIO_DOLBY(1),
        VOD_AUDIO_PRO_LOGIC(2),
        VOD_AUDIO_DOLBY_DIGITAL(3),
        VOD_AUDIO_STEREO(4),
        VOD_AUDIO_MONO(5),
        VOD_AUDIO_DOLBY_5_1(6);

        private static final String TAG = EVODAudioType.class.getSimpleName();

        private int _value;

        private EVODAudioType(int value) {
            _value = value;
        }

        public int getValue() {
            return _value;
        }

        /**
         * Values 0 through 6 map one to one; anything else, e.g. -1, logs a warning and yields
         * VOD_AUDIO_UNKNOWN, the same constant that 0 maps to.
         */
        public static EVODAudioType get(int value) {
            for (EVODAudioType type : EVODAudioType.values()) {
                if (value == type.getValue()) {
                    return type;
                }
            }

            Log.w(TAG, "Could not get value:" + value + " (using default)");
            return VOD_AUDIO_UNKNOWN;
        }
    }

    /**
     * Each flag below occupies its own bit, so several can be OR-ed into one int: FF plus PAUSE
     * gives 0x1 | 0x4 = 0x5, and (mask & VOD_TRICK_MODES_RESTRICTED_RW) != 0 tests a single flag;
     * NONE has no bits set.
     */
    public static final int VOD_TRICK_MODES_RESTRICTED_NONE     = 0;
    public static final int VOD_TRICK_MODES_RESTRICTED_FF       = 0x00000001;
    public static final int VOD_TRICK_MODES_RESTRICTED_RW       = 0x00000002;
    public static final int VOD_TRICK_MODES_RESTRICTED_PAUSE    = 0x00000004;
    public static final int VOD_TRICK_MODES_RESTRICTED_NEXT     = 0x00000008;
    public static final int VOD_TRICK_MODES_RESTRICTED_PREV     = 0x00000010;
    public static final int VOD_TRICK_MODES_RESTRICTED_SKIP     = 0x00000020;
    public static final int VOD_TRICK_MODES_RESTRICTED_REPLAY   = 0x00000040;

    @Override
    String getIdentity();
    
    String getUrl();
    EVODResourceType getType();
    EVODAudioType getAudioType();
    int getBitrate();
    boolean isHD();
    String getDrmType();
    boolean isEncrypted();
    IStreamable.EStreamableGeoRestrictions getGeoRestrictions();
    
    String getAssetId();
    
    String getCountries();
    boolean isLocationValid();
    String getPlatforms();
    boolean isPlatformSupported();
    int getTrickModeRestrict();
}
