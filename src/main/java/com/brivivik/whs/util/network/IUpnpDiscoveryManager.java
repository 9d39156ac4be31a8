package com.brivivik.whs.util.network;

/**
 * Finds UPnP devices on the local network.
 */
public interface IUpnpDiscoveryManager {
}
