/*
 * Adds a user-facing nickname and a string value to the key and identity held by ProfileSetting.
 * The two-argument constructor leaves both null until their setters run.
 */
package com.brivivik.whs.model.account.settings;

public class ValueSetting extends ProfileSetting implements IValueSetting
{
    //
    // Members
    //
    private String _nickname;   //Friendly name shown to the user
    private String _value;	//Value string
	
	
	//
	// ValueSetting
	//
	public ValueSetting(String key, String identity)
	{
		super(key, identity);
	}
	
	/**
	 * Passes key and dentity to the superclass, then sets nickname and value in one step.
	 */
	public ValueSetting(String key, String dentity, String nickname, String value)
	{
        super(key, dentity);
        _nickname = nickname;
        _value = value;
	}
	
	//
	// IValueSetting
	//
	public String getNickname() { return _nickname; }
	public void setNickname(String nickname) 
	{
        _nickname = nickname;
    }
	
    public String getValue() { return _value; }
	public void setValue(String value)
	{
        _value = value;
    }


}
