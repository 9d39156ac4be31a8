package com.brivivik.whs.model.guide.img;

/**
 * Decides which id a station's logo is cached under and from which URL it is fetched.
 */
public abstract class IStationIconRequestFormatter {

	/**
	 * @return the URL of the logo with the given id, or null if there is none
	 */
	public abstract String getIconUrl(String identity, String preferredVariant);

	/**
	 * @return the id the logo of the station (TMS id, major channel) is cached under
	 */
	public abstract String getStationIconId(String callLetters, String majorChannel);
}
