package com.brivivik.whs.util.network;

/**
 * Told when UPnP discovery finds, updates or loses a device.
 */
public interface IUpnpDiscoveryDelegate {
    void deviceAdded(UpnpDevice device);
    void deviceUpdated(UpnpDevice device);
    void deviceRemoved(UpnpDevice device);
}
