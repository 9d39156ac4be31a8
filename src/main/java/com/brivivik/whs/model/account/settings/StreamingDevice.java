/*
 * Mutable bean describing a streaming device by UUID, nickname, type, internal ID and entitlement
 * flag, filled through setters after the no-argument constructor. Devices are matched by UUID
 * alone: isEqualToDevice compares two instances, and isCurrentDevice compares against the app's
 * default UUID.
 */
package com.brivivik.whs.model.account.settings;

import com.brivivik.whs.app.MoxiDefaults;

public class StreamingDevice 
{
	//
	// Members
	//
    private String UUID;
    private String nickname;
    private String type;
    private String internalId;
    private boolean entitled;
	
	//
	// StreamingDevice
	//
	public StreamingDevice() 
	{
	}

    public String getUUID() { return UUID; }
    public void setUUID(String UUID) { this.UUID = UUID; }

    public String getNickname() { return nickname; }
    public void setNickname(String nickname) { this.nickname = nickname; }

    public String getType() { return type; }
    public void setType(String type) { this.type = type; }

    public String getInternalId() { return internalId; }
    public void setInternalId(String internalId) { this.internalId = internalId; }

    public boolean isEntitled() { return entitled; }
    public void setEntitled(boolean entitled) { this.entitled = entitled; }

	public boolean isEqualToDevice(StreamingDevice device) {
		boolean isEquals = false;
		if (device != null) {
			// Case-insensitive match on UUID only; nickname, type, internal ID and entitlement are
			// ignored, and a null argument gives false.
			isEquals = device.UUID.equalsIgnoreCase(UUID);
		}
		return isEquals;
	}

	public boolean isCurrentDevice() {
		boolean isEquals = false;
		// Unlike isEqualToDevice, this comparison is case-sensitive.
		if (MoxiDefaults.defaults().UUID().equals(UUID)) {
			isEquals = true;
		}
		return isEquals;
	}

	/**
	 * Copies all five fields into a new instance, so calling setters on the copy leaves this
	 * device unchanged.
	 */
	public StreamingDevice clone() {
		StreamingDevice clone = new StreamingDevice();
		clone.entitled = entitled;
		clone.UUID = UUID;
		clone.type = type;
		clone.internalId = internalId;
		clone.nickname = nickname;
		return clone;
	}
}
