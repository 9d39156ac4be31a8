/*
 * Declares a VOD service bound by identity, exposing its code, title, description and an
 * int-backed service type.
 */
package com.brivivik.whs.model.vod.model;

import android.util.Log;

import com.brivivik.whs.model.guide.protocols.IBindable;

public interface IVODService extends IBindable {
    enum EVODServiceType {
        /** TVOD service */
        VOD_SERVICE_TYPE_TVOD(0),
        /** SVOD service */
        VOD_SERVICE_TYPE_SVOD(2);

        private static final String TAG = EVODServiceType.class.getSimpleName();

        private int _value;

        private EVODServiceType(int value) {
            _value = value;
        }

        public int getValue() {
            return _value;
        }

        /**
         * Only 0 and 2 are defined, so 1 or any other value logs a warning and falls back to
         * VOD_SERVICE_TYPE_TVOD; the result is never null.
         */
        public static EVODServiceType get(int value) {
            for (EVODServiceType type : EVODServiceType.values()) {
                if (value == type.getValue()) {
                    return type;
                }
            }

            Log.w(TAG, "Could not get value:" + value + " (using default)");
            return VOD_SERVICE_TYPE_TVOD;
        }
    }

    @Override
    String getIdentity();
    String getCode();
    String getTitle();
    String getDescription();
    EVODServiceType getType();
}
