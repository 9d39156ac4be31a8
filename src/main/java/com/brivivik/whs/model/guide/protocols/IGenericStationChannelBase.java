package com.brivivik.whs.model.guide.protocols;

import android.graphics.Bitmap;

/**
 * A station of the guide or of a recording, with the names, access and streaming settings the
 * account gives it.
 */
public interface IGenericStationChannelBase extends IStationBase {
    String getCallsign();
    void setCallsign(String value);
    String getName();
    void setName(String name);
    String getVisibleName();
    String getAffiliation();
    void setAffiliation(String affiliation);
    EStationAccess getAccess();

    boolean isSuspended();
    void setSuspended(boolean value);
    void setVisible(boolean value);
    void setHD(boolean value);

    void setStreamable(int value);
    void setStreamUrl(String url);
    void setPlatforms(String platforms);
    void setCountries(String countries);
    void setStreamWanLive(int value);
    boolean isStreamableWanLive();
    void setStreamWanDvrInprogress(int value);
    boolean isStreamableWanDvrInprogress();
    void setStreamWanDvrComplete(int value);
    boolean isStreamableWanDvrComplete();
    Bitmap getLogo();
}
