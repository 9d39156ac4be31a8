/*
 * Mutable holder pairing a Boolean flag with a float value; the no-argument constructor leaves the
 * flag null and the value 0.
 */
package com.brivivik.whs.player;

public class ClosedCaptionValue {

	private Boolean _customLibraryValue;
	private float   _value;

	public ClosedCaptionValue()
	{

	}
	public ClosedCaptionValue(Boolean flag, float value)
	{
		_customLibraryValue = flag;
		_value = value;
	}

	public void setFalg(Boolean flag)
	{
		_customLibraryValue = flag;
	}

	public void setValue(float val) { _value = val;}

	public Boolean getFlag()
	{
		return _customLibraryValue;
	}

	public float getValue()
	{
		return _value;
	}

}
