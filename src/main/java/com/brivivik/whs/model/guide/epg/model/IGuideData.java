package com.brivivik.whs.model.guide.epg.model;

import java.util.Calendar;

/**
 * The time span covered by the guide data.
 */
public interface IGuideData {

	Calendar getMinAirDate();

	Calendar getMaxEndDate();
}
