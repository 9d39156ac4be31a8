package com.brivivik.whs.util.network;

/**
 * A UPnP device found on the local network.
 */
public interface IUpnpDevice {
}
