/*
 * SectionIndexer that groups a cursor's integer column into buckets of ten. The constructor walks
 * every row once and records, for each bucket not seen before, its label and the row where it
 * first appears, leaving the cursor past the last row. Lookups then read only those two parallel
 * lists.
 */
package com.brivivik.whs.widgets.indexers;

import android.database.Cursor;
import android.widget.SectionIndexer;

import java.util.ArrayList;
import java.util.List;

public class NumberIndexer implements SectionIndexer {

	private Cursor _cursor;
	private int _columnIndex;

	private List<Integer> _sections;
	private List<Integer> _positions;

	public NumberIndexer(Cursor cursor, int columnIndex) {
		_cursor = cursor;
		_columnIndex = columnIndex;
		_sections = new ArrayList<Integer>();
		_positions = new ArrayList<Integer>();
		setupSections(_cursor);	
	}

	private void setupSections(Cursor cursor) {
		if (_cursor != null &&
				!_cursor.isClosed()) {
			if (_cursor.moveToFirst()) {				
				do {
					addSection();
				}  while (_cursor.moveToNext());
			}
		}
	}
	
	@Override
	public int getPositionForSection(int sectionIndex) {
		int ret = 0;

		if (_positions != null) {

			// An index past the end is clamped to the last section; with no sections it becomes -1
			// and 0 is returned.
			if (sectionIndex >= _positions.size()) {
				sectionIndex = _positions.size() - 1;
			}
			if (sectionIndex >= 0) {
				ret = _positions.get(sectionIndex);
			}
		}
		return ret;
	}

	@Override
	public int getSectionForPosition(int position) {
		int ret = 0;
		for (int i = 0; i < _positions.size(); ++i) {
			if (i == _positions.size() - 1) {
				ret = i;
				break;
			} else if (_positions.get(i) <= position &&
					_positions.get(i + 1) > position) {
				ret = i;
				break;
			}
		}
		return ret;
	}

	@Override
	public Object[] getSections() {
		return _sections.toArray(new Object[_sections.size()]);
	}
	
	private void addSection() {
		int val = _cursor.getInt(_columnIndex);
		// Integer division truncates, so 47 becomes 40 and 3 becomes 0, which is then labelled 1;
		// a bucket that appears again after other values keeps its first position.
		val = val / 10 * 10;
		if (val == 0) {
			val = 1;
		}
		if (!_sections.contains(val)) {
			_sections.add(val);
			_positions.add(_cursor.getPosition());
		}
	}

}
