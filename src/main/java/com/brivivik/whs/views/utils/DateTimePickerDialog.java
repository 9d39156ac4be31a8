/*
 * Shows a date and time picker in a dialog and reports the chosen moment as a Calendar to an
 * OnDateTimeSetListener. newInstance must be used so that init stores the listener and the initial
 * Calendar before onCreateDialog reads them. init also switches that Calendar to the account time
 * zone, which changes the caller's own object. onCreateDialog fills the pickers from that Calendar
 * and limits the date to the span from now to two weeks ahead. The positive button returns the
 * picked fields via getCurrentCalendar, while the neutral button returns the current moment.
 */
package com.brivivik.whs.views.utils;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.Window;
import android.widget.DatePicker;
import android.widget.TimePicker;

import com.brivivik.whs.R;
import com.brivivik.whs.app.BaseApplication;
import com.brivivik.whs.model.account.MoxiAccount;
import com.brivivik.whs.util.ColorizeBrandColorHelper;
import com.brivivik.whs.util.logging.LogManager;

import java.util.Calendar;
import java.util.GregorianCalendar;

public class DateTimePickerDialog extends DialogFragment {
	private static final String TAG = DateTimePickerDialog.class.getSimpleName();
	public static final String FRAGMENT_TAG="dateTimeDialog";

	private DatePicker _datePicker;
	private TimePicker _timePicker;
	private Calendar mInitial;
	private OnDateTimeSetListener mCallback;

	public static DateTimePickerDialog newInstance(Calendar cInitial,
			OnDateTimeSetListener listener) {
		DateTimePickerDialog dlg = new DateTimePickerDialog();
		dlg.init(cInitial, listener);
		return dlg;
	}

	private void init(Calendar cInitial, OnDateTimeSetListener listener) {
		mCallback = listener;
		mInitial = cInitial;
		mInitial.setTimeZone(MoxiAccount.getTimeZone());
	}

	@Override
	public Dialog onCreateDialog(
			Bundle savedInstanceState) {
		if(LogManager.isDebug()) {
			Log.d(TAG, "OnCreateDialog");
		}
		final View form = getActivity()
				.getLayoutInflater()
				.inflate(R.layout.guide_datetime_dialog, null);
		
		ColorizeBrandColorHelper.setBrandColorText(R.id.datetime_picker_title, form);
		ColorizeBrandColorHelper.setBackgroundColor(form.findViewById(R.id.separator));
		
		_datePicker = (DatePicker) form.findViewById(R.id.dp_guide_date);
		initDatePicker();
		_timePicker = (TimePicker) form.findViewById(R.id.tp_guide_time);
		// The time picker follows the device's 12- or 24-hour setting. Hour and minute are then
		// read from the Calendar in the account time zone set by init.
		boolean is24Hours = DateFormat
				.is24HourFormat(BaseApplication.getAppContext());
		_timePicker.setIs24HourView(is24Hours);
		_timePicker.setCurrentHour(mInitial.get(Calendar.HOUR_OF_DAY));
		_timePicker.setCurrentMinute(mInitial.get(Calendar.MINUTE));

		Context alertContext = new ContextThemeWrapper(getActivity(), R.style.DateTimePickerDialog);
		Dialog dialog = new AlertDialog.Builder(alertContext)
				.setTitle("")
				.setView(form)
				.setPositiveButton(R.string.date_time_picker_positive_label,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								// Both buttons skip the callback when no listener was given, and
								// the AlertDialog still closes on the tap.
								if (mCallback != null) {
									mCallback
											.onDateTimeSet(getCurrentCalendar());
								}
							}
						})
				.setNeutralButton(R.string.date_time_picker_neutral_label, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // A fresh GregorianCalendar holds the current time in the default time
                        // zone, and the picked values are ignored.
                        Calendar currDate = new GregorianCalendar();
                        if (mCallback != null)
                        {
                            mCallback.onDateTimeSet(currDate);
                        }
                    }
                })
				.create();
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		return dialog;
	}

	public void setOnDateTimeSetListener(OnDateTimeSetListener listener) {
		mCallback = listener;
	}
	public Calendar getCurrentCalendar(){
		// Builds the result from the pickers' fields. Month is zero-based on both sides, so
		// DatePicker.getMonth passes straight into the constructor, and seconds and milliseconds
		// are zero. This must only be called after onCreateDialog has assigned the pickers.
		Calendar newCalendar = new GregorianCalendar(  
				_datePicker.getYear(),  
				_datePicker.getMonth(),  
				_datePicker.getDayOfMonth(),
				_timePicker.getCurrentHour(),
				_timePicker.getCurrentMinute()  
				);
		newCalendar.setTimeZone(MoxiAccount.getTimeZone());

		return newCalendar;
	}

	public interface OnDateTimeSetListener {
		void onDateTimeSet(Calendar calendar);
	}

	@Override
	public void onDestroyView() {
        if(LogManager.isDebug()) {
            Log.d(TAG, "onDestroyView");
        }
		// Only a retained instance has its dismiss listener cleared before the view goes, so the
		// fragment's own dismiss handling is not triggered when the view is torn down.
		if (getDialog() != null && getRetainInstance()) {
			getDialog().setOnDismissListener(null);
		}
		super.onDestroyView();
	}

    @SuppressLint("NewApi")
	private void initDatePicker(){
        // The allowed range starts now and ends exactly two weeks later. For example, opened on
        // the 3rd at 15:00, the last selectable day is the 17th.
        final Calendar minDate = new GregorianCalendar();
        final Calendar maxDate = (Calendar) minDate.clone();
        maxDate.add(Calendar.WEEK_OF_YEAR, 2);
        DatePicker.OnDateChangedListener dateChangeListener = null;
        if ( Build.VERSION.SDK_INT >= 11) {
            // version Honeycomb and more  can set max/min date directly
            _datePicker.setMinDate(minDate.getTimeInMillis()-1000);//-1 sec so that today stays selectable
            _datePicker.setMaxDate(maxDate.getTimeInMillis());
        }else {
            // Older platforms have no min/max date, so this listener snaps an out-of-range pick
            // back. Choosing the 20th with the 17th as the end re-inits the picker on the 17th,
            // passing itself so it stays attached.
            dateChangeListener= new DatePicker.OnDateChangedListener() {

                @Override
                public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                    Calendar newCalendar = new GregorianCalendar(  
                            year,  
                            monthOfYear,  
                            dayOfMonth  
                            );
                    if (newCalendar.after(maxDate)) {
                        view.init (maxDate.get(Calendar.YEAR), maxDate.get(Calendar.MONTH), maxDate.get(Calendar.DAY_OF_MONTH), this);
                    } else if (newCalendar.before(minDate)) { 
                        view.init (minDate.get(Calendar.YEAR), minDate.get(Calendar.MONTH), minDate.get(Calendar.DAY_OF_MONTH), this);
                    }
                }
            };
        }
		// Sets the initial date. The listener is null on API 11 and later, where the bounds above
		// already apply.
		_datePicker.init(mInitial.get(Calendar.YEAR),
				mInitial.get(Calendar.MONTH),
				mInitial.get(Calendar.DAY_OF_MONTH), dateChangeListener);
	}
}
