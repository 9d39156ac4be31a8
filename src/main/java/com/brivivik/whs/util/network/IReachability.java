package com.brivivik.whs.util.network;

/**
 * Current network state: which connection is up and whether the device is in the home network.
 */
public interface IReachability {
    boolean isWWANAvailable();
    boolean isReachableViaWWAN();
    boolean isReachableViaWiFi();
    boolean isReachable();
    boolean isInHome();
    boolean isInNetwork();
    boolean isInCountry();
    String getCountry();
    boolean isOnMGWiFi();
}
