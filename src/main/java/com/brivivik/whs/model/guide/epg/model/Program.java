package com.brivivik.whs.model.guide.epg.model;

import android.database.Cursor;

import com.brivivik.whs.model.guide.protocols.ProgramBase;
import com.brivivik.whs.util.db.ColumnHelper;

import java.util.Calendar;

/**
 * Implementation of a guide program, bound from a row of the guide database.
 */
public class Program extends ProgramBase implements IProgram {
	public static final String DB_COLUMN_ADVISORY_FLAGS = "advisory_flags";
	public static final String DB_COLUMN_ORIGINAL_AIRTIME = "original_airtime";

	private SAdvisoryFlags _advisories = new SAdvisoryFlags(0);
	private Calendar _originalAirDate = null;

	@Override
	public void bind(Cursor cursor) {
		super.bind(cursor);
		_advisories = new SAdvisoryFlags(ColumnHelper.getCursorInteger(cursor, DB_COLUMN_ADVISORY_FLAGS, 0));
		// Epoch seconds, like the other guide dates; null when the guide has none.
		_originalAirDate = ColumnHelper.exists(cursor, DB_COLUMN_ORIGINAL_AIRTIME, false)
				? ColumnHelper.getCursorCalendar(cursor, DB_COLUMN_ORIGINAL_AIRTIME, 0) : null;
	}

	@Override
	public SAdvisoryFlags getAdvisories() {
		return _advisories;
	}

	@Override
	public Calendar getOriginalAirDate() {
		return _originalAirDate;
	}
}
