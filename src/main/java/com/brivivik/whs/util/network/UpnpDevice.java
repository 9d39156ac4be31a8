/*
 * Holds what is known about one UPnP device on the network, identified by its uuid. Only the uuid
 * is set at construction, either directly or through initWithUUID, which returns the device typed
 * as IUpnpDevice. Location, cache control, root flag, version strings and last update time stay
 * null, 0 or false until their setters are called.
 */
package com.brivivik.whs.util.network;

import java.net.URL;
import java.util.Calendar;

/**
 * This represents a single UPnP enabled device (Server) on the network
 */
public class UpnpDevice implements IUpnpDevice {

	private String _uuid;
	private URL _location;
	private int _cacheControl;
	private boolean _isRoot;
	private String _serverOsVersion;
	private String _upnpVersion;
	private String _productNameVersion;
	/**
	 * Keeps the Calendar instance passed in, stored by reference.
	 */
	private Calendar _lastUpdateDate; 
	
	
	public static IUpnpDevice initWithUUID(String uuid) {
		IUpnpDevice device = new UpnpDevice(uuid);
		return device;
	}
	
	
	public UpnpDevice(String uuid) {
		this._uuid = uuid;
	}
	
	
	public URL getLocation() {
		return _location;
	}

	public String getUuid() {
		return _uuid;
	}
	
	public int getCacheControl() {
		return _cacheControl;
	}

	public void setCacheControl(int cacheControl) {
		this._cacheControl = cacheControl;
	}

	public boolean isRoot() {
		return _isRoot;
	}


	public void setRoot(boolean isRoot) {
		this._isRoot = isRoot;
	}


	public String getServerOsVersion() {
		return _serverOsVersion;
	}


	public void setServerOsVersion(String serverOsVersion) {
		this._serverOsVersion = serverOsVersion;
	}


	public String getUpnpVersion() {
		return _upnpVersion;
	}


	public void setUpnpVersion(String upnpVersion) {
		this._upnpVersion = upnpVersion;
	}


	public String getProductNameVersion() {
		return _productNameVersion;
	}


	public void setProductNameVersion(String productNameVersion) {
		this._productNameVersion = productNameVersion;
	}


	public Calendar getLastUpdateDate() {
		return _lastUpdateDate;
	}


	public void setLastUpdateDate(Calendar lastUpdateDate) {
		this._lastUpdateDate = lastUpdateDate;
	}


	public void setLocation(URL location) {
		this._location = location;
	}

	/**
	 * The uuid can be replaced after construction; no other field depends on it.
	 */
	public void setUuid(String uuid) {
		this._uuid = uuid;
	}
	
	
}
