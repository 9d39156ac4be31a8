/*
 * Maps a fixed 672 half-hour time slots to labeled views and to pixel positions for TimeBarList.
 * Slot position p starts at the inherited slot time plus p * 30 minutes, and spans from getLeft(p)
 * to getRight(p), shifted by the inherited _offset. getView reuses convertView through a tagged
 * holder, sets the formatted time, and sets a click listener that opens a date-time picker. A
 * chosen date is sent to the fragment through setNewDate.
 */
package com.brivivik.whs.views.guide.grid;

import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brivivik.whs.R;
import com.brivivik.whs.model.account.IMoxi;
import com.brivivik.whs.util.DateExtensions;
import com.brivivik.whs.views.guide.TimeAdapter;
import com.brivivik.whs.views.utils.DateTimePickerDialog;

import java.util.Calendar;

public class TimeBarListAdapter extends TimeAdapter {

	static final int VIEW_HOLDER_TAG = 1;
	static final String TAG = TimeBarListAdapter.class.getSimpleName();
	private int _pixelsPerHour;

	public TimeBarListAdapter(int pixelsPerHour, Calendar startTime) {
		super();
		_pixelsPerHour = pixelsPerHour;
		// _pixelsPerHour is set first, so the pixel mapping is ready before onReload runs.
		this.onReload(pixelsPerHour, startTime);
	}

	@Override
	public int getCount() {
		// 672 slots of 30 minutes are 336 hours, which is 14 days.
		return 672;// based on 14 days
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		ViewHolder holder;
		if (convertView == null) {
			convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.guide_time_bar_item, null);
			holder = new ViewHolder();
			holder.tv_time_bar_item = (TextView) convertView.findViewById(R.id.tv_time_bar_item);
			convertView.setTag(R.id.view_holder, holder);
		} else {
			holder = (ViewHolder) convertView.getTag(R.id.view_holder);
		}

		final Calendar date = getDateAtPosition(position);
		// The parent is assumed to be a TimeBarList; any other parent throws ClassCastException.
		final IGridFragmentController guideFragment = ((TimeBarList) parent).getFragment();
		convertView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A dialog already under this tag means one is open, so a second click does
				// nothing.
				if (guideFragment.getFragmentManager().findFragmentByTag("dateTimeDialog") != null) {
					return; // prevent repeated clicking from spawning multiple dialogs
				}
				DateTimePickerDialog dtDialog = DateTimePickerDialog.newInstance(date,
						new DateTimePickerDialog.OnDateTimeSetListener() {
							@Override
							public void onDateTimeSet(Calendar newDate) {
								guideFragment.setNewDate(newDate, true, true);
							}
						});
				try {
					dtDialog.show(guideFragment.getFragmentManager(), "dateTimeDialog");
				} catch (Exception e) {
					Log.w(TAG, "onClick " + e.getMessage());
				}
			}
		});

		IMoxi.MoxiTimeFormat timeFormatter = IMoxi.MoxiTimeFormat.getCurrentTimeFormat(parent.getContext());
		holder.tv_time_bar_item.setText(DateExtensions.getFormatter(timeFormatter).format(date.getTime()));
		convertView.invalidate();

		return convertView;
	}

	public Calendar getDateAtPosition(int position) {
		final Calendar date = (Calendar) this._firstSlotTime.clone();
		date.add(Calendar.MINUTE, position * 30);
		// Any slot that does not fall on the hour is shown as half past; for example, a 10:15
		// start at position 1 gives 10:45, which is set to 10:30.
		if (date.get(Calendar.MINUTE) != 0) {
			date.set(Calendar.MINUTE, 30);
		}

		return date;
	}

	public int getPosition(int left) {
		// Each slot is pixelsPerHour / 2 wide; for example, at 200 pixels per hour with offset 0,
		// left 350 gives 350 * 2 / 200 = 3.
		return (left - this._offset) * 2 / this._pixelsPerHour;
	}

	public int getLeft(int position) {
		// With the numbers above, slot 3 has left edge 300 and right edge 400, so
		// getPosition(getLeft(p)) returns p.
		return ((this._pixelsPerHour * position) / 2) + this._offset;
	}

	public int getRight(int position) {
		return (((position + 1) * this._pixelsPerHour) / 2) + this._offset;
	}

	private class ViewHolder {
		TextView tv_time_bar_item;
	}
}
