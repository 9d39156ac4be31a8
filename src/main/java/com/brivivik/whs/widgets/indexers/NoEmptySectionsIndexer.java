/*
 * Wraps another SectionIndexer and hides sections that contain no rows of the cursor. getSections
 * builds the filtered list and, as a side effect, the start positions that the other two methods
 * read, so it must be called first; before that, both return 0. Section indexes passed in and
 * returned refer to the filtered list, not the wrapped one.
 */
package com.brivivik.whs.widgets.indexers;

import android.database.Cursor;
import android.widget.SectionIndexer;

import java.util.ArrayList;

public class NoEmptySectionsIndexer implements SectionIndexer {

	private SectionIndexer _indexer;
	private ArrayList<Integer> _positionsForSections;
	private Cursor _cursor;
	
	public NoEmptySectionsIndexer(SectionIndexer indexer, Cursor cursor) {
		_indexer = indexer;
		_cursor = cursor;
	}


	@Override
	public int getPositionForSection(int sectionIndex) {
		int ret = 0;
		if (_positionsForSections == null || _positionsForSections.size() == 0) {
			return ret;
		}
		// Out-of-range indexes are clamped to the first or last kept section.
		if (sectionIndex >= _positionsForSections.size()) {
			sectionIndex = _positionsForSections.size() - 1;
		}
		if (sectionIndex < 0) {
			sectionIndex = 0;
		}
		ret = _positionsForSections.get(sectionIndex);
		return ret;
	}

	@Override
	public int getSectionForPosition(int position) {
		if (_positionsForSections == null) {
			return 0;
		}
		// Returns the kept section whose range from its start up to the next start holds the
		// position, and otherwise the last one.
		for (int i = 0; i < _positionsForSections.size() - 1; ++i) {
			if (_positionsForSections.get(i) <= position &&
					_positionsForSections.get(i + 1) > position) {
				return i;
			}
		}
		return _positionsForSections.size() - 1;
	}

	@Override
	public Object[] getSections() {
		Object[] realSections = _indexer.getSections();
		ArrayList<Object> finalSections = new ArrayList<Object>();
		_positionsForSections = new ArrayList<Integer>();
		// A section is kept only when the next one starts later, e.g. wrapped positions 0,0,3,3,5
		// over 5 rows keep sections 1 and 3 with positions 0 and 3.
		for (int i = 0; i < realSections.length - 1; ++i) {
			if (_indexer.getPositionForSection(i) < _indexer.getPositionForSection(i + 1)) {
				finalSections.add(realSections[i]);
				_positionsForSections.add(_indexer.getPositionForSection(i));
			}
		}
		// The last section is kept only if it starts at or before the final row.
		if (_indexer.getPositionForSection(realSections.length - 1) < _cursor.getCount()) {
			finalSections.add(realSections[realSections.length - 1]);
			_positionsForSections.add(_indexer.getPositionForSection(realSections.length - 1));
		}
		Object[] ret = finalSections.toArray();
		return ret;
	}

}
