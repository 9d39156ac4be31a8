package com.brivivik.whs.model.message;

/**
 * Parses the device part of a portal message: devices, features, stations and recordings.
 */
public interface IDeviceDelegate {
}
