/*
 * Holds a feature identity string and an integer version, both set once in the constructor and
 * exposed only through the IDeviceFeature getters.
 */
package com.brivivik.whs.model.account.settings;

public class DeviceFeature implements IDeviceFeature 
{
	//
	// Members
	//
	private String _identity;
	private int _version;
	
	//
	// DeviceFeature
	//
	public DeviceFeature(String identity, int version)
	{
		_identity = identity;
		_version = version;
	}
	
	//
	// IDeviceFeature
	//
	public String getIdentity() { return _identity; }
	public int getVersion() { return _version; }
}
