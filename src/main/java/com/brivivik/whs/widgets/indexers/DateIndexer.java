/*
 * SectionIndexer that splits a cursor sorted by a timestamp column into hour, day or month
 * sections, chosen by the span between the first and last rows. The constructor reads those two
 * rows, restores the cursor position and has setupSections build the labels, comparable integer
 * keys and an unfilled position cache for every section. getPositionForSection binary-searches the
 * cursor lazily and caches each answer, while getSectionForPosition scans the keys linearly. Both
 * move the cursor and put it back, and both compare keys through compare, so a descending cursor
 * works too.
 */
package com.brivivik.whs.widgets.indexers;

import android.database.Cursor;
import android.widget.SectionIndexer;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class DateIndexer implements SectionIndexer {

	private Cursor _cursor;
	private int _columnIndex;
	private String[] _sections;
	private int _sectionCount;
	private int[] _sectionDates;
	/**
	 * Holds -1 for a section not yet searched; any value up to 0 triggers a search.
	 */
	private int[] _sectionPositions;
	private boolean _ascendingOrder = true;

	private SimpleDateFormat _dateFormat;
	private SimpleDateFormat _intFormat;


	public DateIndexer(Cursor cursor, int columnIndex) {

		_cursor = cursor;
		_columnIndex = columnIndex;
		// "yyyyDDD" yields year*1000 + day of year as an int, so day 45 of year Y becomes
		// Y*1000+45; all position lookups compare these keys (hourly sections also append the hour).
		_intFormat = new SimpleDateFormat("yyyyDDD");

		int previousPos = _cursor.getPosition();
		// An empty cursor skips setupSections, leaving the section arrays null and the count at 0.
		if (_cursor.moveToFirst()) {
			// The column value is scaled by 1000 to the milliseconds that SimpleDateFormat and
			// Calendar take.
			long firstDate = _cursor.getLong(_columnIndex) * 1000;
			long lastDate;
			_cursor.moveToLast();
			lastDate = _cursor.getLong(_columnIndex) * 1000;
			_cursor.moveToPosition(previousPos);
			setupSections(firstDate, lastDate);
		}
	}

	@Override
	public int getPositionForSection(final int section) {

		int itemCount = 0;
		// Section 0 or a null cursor gives position 0; an index at or past the section count gives
		// the row count.
		if (_cursor != null && section > 0) {
			itemCount = _cursor.getCount();
			if (section < _sectionCount) {
				if (_sectionPositions[section] <= 0) {
					int start;
					int end;
					int realMiddle;
					int test;
					int lastPos;
					int currentSectionDate;

					currentSectionDate = _sectionDates[section];

					start = 0;
					// The search starts at the nearest earlier section whose position is already
					// cached, because sections follow the cursor's row order.
					for (int i = section - 1; i > 0; --i) {
						if (_sectionPositions[i] > 0) {
							start = _sectionPositions[i];
							break;
						}
					}
					end = itemCount;
					lastPos = _cursor.getPosition();
					// Example: 10 rows, start 0, end 10 and middle 5; if row 5's key is before the
					// section key, start becomes 6 and middle 8, and the loop narrows until middle
					// reaches end.
					realMiddle = (end + start) / 2;

					// binary search for the first row on or after the section's date
					while (realMiddle < end) {
						_cursor.moveToPosition(realMiddle);
						long date = _cursor.getLong(_columnIndex) * 1000;
						String datestring = _intFormat.format(date);
						int dateint = Integer.parseInt(datestring);
						test = compare(dateint, currentSectionDate);
						// On a match the search keeps moving left so it lands on the first row
						// with that key, and it stops once middle equals start.
						if (test == 0) {
							if (start != realMiddle) {
								end = realMiddle;
								realMiddle = (start + end) / 2;
							} else {
								break;
							}
						} else if (test < 0) {
							start = realMiddle + 1;
							if (start < itemCount) {
								realMiddle = (start + end) / 2;
							} else {
								// No row is on or after the section's start, so the section maps
								// to the row count.
								realMiddle = itemCount;
								break;
							}
						} else {
							end = realMiddle;
							realMiddle = (start + end) / 2;
						}
					}
					// The result is cached, and the cursor goes back to where the caller left it.
					_sectionPositions[section] = realMiddle;
					_cursor.moveToPosition(lastPos);
					itemCount = realMiddle;
				} else {
					itemCount = _sectionPositions[section];
				}
			}
		}
		return itemCount;

	}

	/**
	 * @return 0 if equal, otherwise -1 or 1 according to the indexer's sort order
	 */
	private int compare(int int1, int int2) {
		int comp;

		if (int1 == int2) {
			comp = 0;
		} else if (int1 < int2) {
			comp = -1;
		} else {
			comp = 1;
		}

		if (_ascendingOrder) {
			return comp;
		} else {
			return -comp;
		}
	}


	@Override
	public int getSectionForPosition(int position) {
		int result = 0;
		int lastPos = _cursor.getCount();
		if (position < lastPos) {
			lastPos = _cursor.getPosition();
			_cursor.moveToPosition(position);
			long date = _cursor.getLong(_columnIndex) * 1000;
			_cursor.moveToPosition(lastPos);
			String datestring = _intFormat.format(date);
			int dateint = Integer.parseInt(datestring);
			// Linear search for the last section starting on or before the row's key.
			for (int i = 0; i < _sectionCount; ++i) {
				if (compare(_sectionDates[i], dateint) <= 0) {
					result = i;
				} else {
					break;
				}
			}
		} else {
			result = lastPos - 1;
		}

		return result;
	}

	@Override
	public Object[] getSections() {
		return _sections;
	}

	private void setupSections(long startDate, long finishDate) {

		int interval;

		// A cursor whose first row is later than its last is treated as descending, and the dates
		// are swapped so the span below is never negative.
		if (startDate > finishDate) {
			_ascendingOrder = false;
			long swapDate;
			swapDate = startDate;
			startDate = finishDate;
			finishDate = swapDate;
		}

		final long msInDay = 86400000;
		// Span in whole days rounded up, e.g. 2.3 days gives 3; up to one day selects hourly
		// sections, up to 365 daily ones, and more than that monthly ones.
		interval = (int)Math.round(Math.ceil(Double.valueOf(finishDate - startDate) / msInDay));
		if (interval <= 1) { //hours
			// interval is reused from here as a tag: 10, 5 and 2 select HOUR, DAY_OF_MONTH and
			// MONTH steps in the loop below.
			interval = 10;
			// The span in hours is rounded up and one is added, e.g. 20 hours gives 21 sections.
			_sectionCount = ((int)Math.round(Math.ceil(Double.valueOf(finishDate - startDate) / 3600000))) + 1;
			_dateFormat = new SimpleDateFormat("ha");
			_intFormat = new SimpleDateFormat("yyyyDDDHH");
		} else if (interval <= 365) { //days
			// Days plus one, so a 3-day span gives 4 sections covering both end days.
			_sectionCount = interval + 1;
			interval = 5;
			_dateFormat = new SimpleDateFormat("M/d");
		} else { //months
			interval = 2;
			_sectionCount = (int)Math.round(Math.ceil(Double.valueOf(finishDate - startDate) / 2629728000L));
			_dateFormat = new SimpleDateFormat("M/yy");
		}
		_sections = new String[_sectionCount];
		_sectionDates = new int[_sectionCount];
		_sectionPositions = new int[_sectionCount];

		// Descending indexes start at the latest date and step backwards, matching the cursor's
		// row order.
		Calendar cal = Calendar.getInstance();
		if (_ascendingOrder) {
			cal.setTimeInMillis(startDate);
		} else {
			cal.setTimeInMillis(finishDate);
		}
		for (int i = 0; i < _sectionCount; ++i) {
			// A zero timestamp is labelled "N/A"; it is the first section when ascending and the
			// last when descending, but its key is still computed from the date.
			if (_ascendingOrder && startDate == 0 && i == 0) {
				_sections[i] = "N/A";
			} else if (!_ascendingOrder && startDate == 0 && i == _sectionCount - 1) {
				_sections[i] = "N/A";
			} else {
				_sections[i] = _dateFormat.format(cal.getTime());
			}
			_sectionDates[i] = Integer.parseInt(_intFormat.format(cal.getTime()));
			_sectionPositions[i] = -1;
			cal.add(interval == 10 ? Calendar.HOUR : 
					interval == 5 ? Calendar.DAY_OF_MONTH : 
									Calendar.MONTH, 
					_ascendingOrder ? 1 : -1);
		}
	} 

}
