/*
 * Wraps a cursor so that it shows only the rows that can be streamed, in their original order. The
 * constructor checks every underlying row once. It can also drop guide showings that are not
 * unlocked, and it records the positions that pass in an index array. All move calls then go
 * through moveToPosition, which maps a filtered position to its underlying row. getCount and
 * getPosition report the filtered values.
 */
package com.brivivik.whs.views.tabs.adapters;

import android.database.Cursor;
import android.database.CursorWrapper;

import com.brivivik.whs.model.dvr.DVRManager;
import com.brivivik.whs.model.dvr.recordings.IDVRShowRecording;
import com.brivivik.whs.model.guide.epg.GuideManager;
import com.brivivik.whs.model.guide.epg.model.Showing;
import com.brivivik.whs.model.guide.protocols.IShowingBase;
import com.brivivik.whs.util.db.ColumnHelper;
import com.brivivik.whs.util.db.query.SearchQuery;
import com.brivivik.whs.util.parentalcontrols.ParentalControls;

/**
 * A cursor wrapper that only exposes the streamable rows of a cursor
 * 
 */
public class StreamingFilterCursorWrapper extends CursorWrapper 
{
	/**
	 * Starts as the size of the wrapped cursor, then becomes the number of rows that pass the
	 * filter.
	 */
	private int 	count = 0;

	/**
	 * During construction this is the next free slot in the index array. After that it is the
	 * current filtered position, which can be out of range.
	 */
	private int 	pos = 0;

	/**
	 * Maps each filtered position to its row in the wrapped cursor. Only the first count entries
	 * are used.
	 */
	private int[] 	index;

	/**
	 * @param cursor the cursor returned by database
	 */
	public StreamingFilterCursorWrapper(Cursor cursor, SearchQuery.SearchSource source, boolean bF) 
	{
		super(cursor);
		count = super.getCount();
		index = new int[count];

		for (int i = 0; i < count; i++) 
		{
			super.moveToPosition(i);
			// The type falls back to "REC" when the cursor gives no "_type" value.
			String type = ColumnHelper.getCursorString(cursor, "_type", "REC");
			String id = ColumnHelper.getCursorString(cursor, "_id", null);
			Boolean streamable = false;
			Showing show = null;
			
			if ("REC".equals(type)) 
			{
				IDVRShowRecording rec = (IDVRShowRecording) DVRManager.getInstance().recordingForIdentity(id);
				if (rec != null)
					streamable = rec.isStreamable();
			} 
			else if ("VOD".equals(type)) 
			{
				streamable = true;
			} 
			else 
			{
				// Any type other than REC or VOD is treated as a guide showing, and its id is
				// parsed as an integer.
				show = GuideManager.getInstance().getShowingDetails(Integer.valueOf(id));
				if (show != null)
					streamable = show.isStreamable();
			}


			// The parental check only affects guide showings. For REC and VOD rows, show stays
			// null and is accepted.
			if (bF && (source != SearchQuery.SearchSource.RECORDINGS))
			{
				if (streamable && acceptShowingAccordingParentalControl(show))
					index[pos++] = i;		 
			}
			else if (streamable)
			{
				index[pos++] = i;
			}
		}

		// For example, if rows 1 and 3 of 5 pass, index starts with [1, 3], count becomes 2 and
		// pos resets to 0.
		count = pos;
		pos = 0;
		moveToFirst();
	}

	private Boolean acceptShowingAccordingParentalControl(IShowingBase aShowing)
	{
		Boolean bReturn;
		
		if (aShowing == null)
			bReturn = true;
		else
		{
			ParentalControls.EPCLockType locked = aShowing.getLockType();
			bReturn = (locked == ParentalControls.EPCLockType.PCLOCK_UNLOCKED);
		}
		return bReturn;
	}
	@Override
	public boolean move(int offset) 
	{
		return moveToPosition(pos + offset);
	}

	@Override
	public boolean moveToNext() 
	{
		return moveToPosition(pos + 1);
	}

	@Override
	public boolean moveToPrevious() 
	{
		return moveToPosition(pos - 1);
	}

	@Override
	public boolean moveToFirst() 
	{
		return moveToPosition(0);
	}

	@Override
	public boolean moveToLast() 
	{
		return moveToPosition(count - 1);
	}

	@Override
	public boolean moveToPosition(int position) 
	{
		// pos is stored even when the position is out of range. That is how -1 or count makes
		// isBeforeFirst or isAfterLast return true.
		pos = position;
		return (position < count && position >=0)? super.moveToPosition(index[position]): false;
	}

	@Override
	public int getCount() 
	{
		return count;
	}

	@Override
	public int getPosition() 
	{
		return pos;
	}

	@Override
	public final boolean isBeforeFirst() 
	{
		return  getCount() == 0 || getPosition() == -1;
	}

	@Override
	public final boolean isAfterLast() 
	{
		return  getCount() == 0 || getPosition() == getCount();
	}
}
