package com.brivivik.whs.model.account.settings;

/**
 * Keeps a setting's key and internal identity. Neither can change after construction.
 */
public abstract class ProfileSetting implements IProfileSetting
{
    //
    // Members
    //
    private String _key;    //The name of the setting
    private String _identity;   //internal ID
	
	
	//
	// ProfileSetting
	//
	public ProfileSetting(String key, String identity)
	{
        _key = key;
        _identity = identity;
	}
	
	//
	// IProfileSetting
	//
	public String getKey() { return _key; }
    public String getIdentity() { return _identity; }

}
