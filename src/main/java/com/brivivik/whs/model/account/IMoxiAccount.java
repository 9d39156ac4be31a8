package com.brivivik.whs.model.account;

import com.brivivik.whs.model.account.settings.IValueSetting;
import com.brivivik.whs.model.account.settings.StreamingDevice;
import com.brivivik.whs.model.guide.epg.model.IStationChannel;
import com.brivivik.whs.model.message.IMessageReceiver;
import com.brivivik.whs.util.vodapps.VODAppCatalog;

import org.apache.http.HttpMessage;

import java.util.List;
import java.util.Map;
import java.util.TimeZone;

/**
 * A subscriber account: its portal identity, settings, devices and streaming devices.
 */
public interface IMoxiAccount extends IMessageReceiver {

    void activate();
    void remove();
    void sendInitialMessage();
    void setPendingAccount();
    void setActiveAccount();
    boolean displayStatusAlert();

    String getUsername();
    String getMso();
    String getPortalIdentity();
    void setPortalIdentity(String portalIdentity);
    IPortalEnvironment getEnvironment();
    TimeZone getAccountTimeZone();
    List<String> getEncryptionKeys();
    void addAuthentication(HttpMessage request, boolean willGetMws);

    Map<String, IMoxi> getMoxis();
    IMoxi addMoxi(String moxiIdentity);
    void reuseMoxi(IMoxi moxi);
    IMoxi moxiWithName(String name);
    IMoxi getMoxiWithDVR();
    List<IMoxi> getHeadedMoxis();
    List<IMoxi> getSortedHeadedMoxis();
    void setLastActiveMoxi(String identity);

    String getSettingValue(String identity);
    IValueSetting addSetting(String identity, IValueSetting setting);
    IValueSetting addMobileSetting(String identity, IValueSetting setting);

    VODAppCatalog getVODAppCatalog();
    void addStreamableStation(IStationChannel streamingStation);
    void addSubscribedStation(String tmsid);

    List<StreamingDevice> getStreamingDevices();
    StreamingDevice getCurrentStreamingDevice();
    void startMobileDeviceDetection(String identifier, String entitled, String uuid, String devicetype);
    void mobileNicknameDetected(String nickNameString, String uuid);
    void setStreamDeviceNickname(String nickname, StreamingDevice forDevice);
    void entitleStreamingDevice();
    void disentitleStreamingDevice(StreamingDevice forDevice);
    void deleteStreamingDevice(StreamingDevice forDevice);
}
