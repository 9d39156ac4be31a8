package com.brivivik.whs.views.guide;

import android.widget.BaseAdapter;

import java.util.Calendar;

/**
 * Base of the guide time adapters: positions are fixed-length time slots counted from the first
 * slot time, and _offset is the pixel distance from the guide start time to that first slot.
 */
public abstract class TimeAdapter extends BaseAdapter {

	protected Calendar _firstSlotTime;
	protected int _offset;
	private int _slotWidthMinutes = 30;

	public void setSlotWidthMinutes(int slotWidthMinutes) {
		_slotWidthMinutes = slotWidthMinutes;
	}

	/**
	 * Recomputes the first slot for a new start time or scale. A first slot 15 minutes before the
	 * start time at 200 pixels per hour gives an offset of -50.
	 */
	public void onReload(int pixelsPerHour, Calendar startTime) {
		_firstSlotTime = calcFirstSlotTime(startTime);
		long deltaMillis = _firstSlotTime.getTimeInMillis() - startTime.getTimeInMillis();
		_offset = (int) (deltaMillis * pixelsPerHour / (60 * 60 * 1000L));
		notifyDataSetChanged();
	}

	/**
	 * The start time rounded down to a whole slot, e.g. 10:47 gives 10:30 with 30-minute slots.
	 */
	protected Calendar calcFirstSlotTime(Calendar startTime) {
		Calendar firstSlotTime = (Calendar) startTime.clone();
		firstSlotTime.set(Calendar.MILLISECOND, 0);
		firstSlotTime.set(Calendar.SECOND, 0);
		int minute = firstSlotTime.get(Calendar.MINUTE);
		firstSlotTime.set(Calendar.MINUTE, minute - minute % _slotWidthMinutes);
		return firstSlotTime;
	}

	public abstract Calendar getDateAtPosition(int position);

	@Override
	public Object getItem(int position) {
		return getDateAtPosition(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
}
