package com.brivivik.whs.views.tabs.adapters;

import android.database.Cursor;
import android.database.CursorWrapper;

import com.brivivik.whs.model.guide.epg.model.StationChannel;
import com.brivivik.whs.util.db.ColumnHelper;
import com.brivivik.whs.util.parentalcontrols.ParentalControls;

/**
 * A cursor wrapper that only exposes the rows parental controls leave unlocked: the row's MPAA
 * and TV ratings, and for rows other than VOD assets its station (blocked, PPV or VOD station).
 */
public class ParentalControlCursorWrapper extends CursorWrapper
{
	private int 	count = 0;

	private int 	pos = 0;

	private int[] 	index;

	/**
	 * @param cursor the cursor returned by database
	 */
	public ParentalControlCursorWrapper(Cursor cursor)
	{
		super(cursor);
		ParentalControls pc = ParentalControls.getInstance();
		count = super.getCount();
		index = new int[count];

		for (int i = 0; i < count; i++)
		{
			super.moveToPosition(i);
			ParentalControls.EPCLockType locked = pc.getLockTypeBasedOn(
					ColumnHelper.getCursorInteger(cursor, "mpaa_rating", 0),
					ColumnHelper.getCursorInteger(cursor, "sched_tv_rating", 0));

			if (locked == ParentalControls.EPCLockType.PCLOCK_UNLOCKED
					&& !"VOD".equals(ColumnHelper.getCursorString(cursor, "_type", null)))
			{
				StationChannel station = new StationChannel();
				station.bind(cursor);
				locked = pc.lockTypeForStation(station);
			}

			if (locked == ParentalControls.EPCLockType.PCLOCK_UNLOCKED)
				index[pos++] = i;
		}

		// Only the first pos slots of index are valid.
		count = pos;
		pos = -1;
		super.moveToPosition(-1);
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
		pos = position;
		return (position < count && position >= 0) ? super.moveToPosition(index[position]) : false;
	}

	/**
	 * Leaves the wrapped cursor open, so that a view may wrap the cursor of its own list to count
	 * its rows and close the wrapper after.
	 */
	@Override
	public void close()
	{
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
		return getCount() == 0 || getPosition() == -1;
	}

	@Override
	public final boolean isAfterLast()
	{
		return getCount() == 0 || getPosition() == getCount();
	}
}
