package com.brivivik.whs.model.guide.epg.model;

import android.database.Cursor;

import com.brivivik.whs.util.db.ColumnHelper;

import java.util.Calendar;

/**
 * The first air date and the last end date of the schedule, read from a row holding
 * min_air_date and max_air_date (epoch seconds).
 */
public class GuideData implements IGuideData {

	private final Calendar _minAirDate;
	private final Calendar _maxEndDate;

	public GuideData(Cursor cursor) {
		_minAirDate = ColumnHelper.getCursorCalendar(cursor, "min_air_date", System.currentTimeMillis());
		_maxEndDate = ColumnHelper.getCursorCalendar(cursor, "max_air_date", System.currentTimeMillis());
	}

	@Override
	public Calendar getMinAirDate() {
		return _minAirDate;
	}

	@Override
	public Calendar getMaxEndDate() {
		return _maxEndDate;
	}
}
