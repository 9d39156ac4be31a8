/*
 * Bit flags naming what a get action fetches; DVR_GET_INITIAL is 0x7, the OR of 0x1, 0x2 and 0x4,
 * so it requests all three.
 */
package com.brivivik.whs.model.dvr.remote;

public interface IDVRGetAction extends IDVRAction 
{
	  public enum EDVRGetActionFlags
	  {
	    DVR_GET_INITIAL(0x7L),
	    DVR_GET_RECORDINGS(0x1L),
	    DVR_GET_TRANSCODER(0x2L),
	    DVR_GET_DEFAULTS(0x4L);

	    private long _value;

	    private EDVRGetActionFlags(long value)
	    {
	      _value = value;
	    }

	    public long getValue()
	    {
	      return _value;
	    }
	  }	    

}
