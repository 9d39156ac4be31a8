/*
 * Formats dates and times in the account's time zone and compares instants to ranges. getFormatter
 * and getGMTFormatter build one DateFormatter per time format the first time it is asked for and
 * cache it in concurrent maps. The local one turns 12-hour patterns into 24-hour ones when the
 * default locale shows times in 24-hour form. A cached formatter keeps the locale, 24-hour choice
 * and time zone it was built with. So onTimeFormatOrLocaleChanged has to run after any of these
 * change, or old output continues.
 */
package com.brivivik.whs.util;

import android.content.Context;

import com.brivivik.whs.app.MoxiSharedPreferences;
import com.brivivik.whs.model.account.IMoxi.MoxiTimeFormat;
import com.brivivik.whs.model.account.MoxiAccount;

import java.text.DateFormat;
import java.text.ParseException;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;

public class DateExtensions {

	private static Map<MoxiTimeFormat, DateFormatter> s_formatters = new ConcurrentHashMap<MoxiTimeFormat, DateFormatter>();
	private static Map<MoxiTimeFormat, DateFormatter> s_GMTformatters = new ConcurrentHashMap<MoxiTimeFormat, DateFormatter>();

	public static DateFormatter getFormatter(MoxiTimeFormat timeFormat) {
		if (!s_formatters.containsKey(timeFormat)) {
			String format = timeFormat.getFormat();
			if (is24HourLocale()) {
				// Every h becomes H and every a is dropped; for example "h:mm a" becomes "H:mm "
				// with the trailing space kept.
				format = format.replace("h", "H").replace("a", "");
			}
			DateFormatter dateFormat = new DateFormatter(format);
			dateFormat.setTimeZone(MoxiAccount.getTimeZone());
			s_formatters.put(timeFormat, dateFormat);
		}

		return s_formatters.get(timeFormat);
	}

	public static boolean is24HourLocale() {
		boolean is24HourLocale = true;
		// "12:00 AM" is parsed with the US short format and formatted again in the default locale.
		// A result without "12", such as "00:00", marks a 24-hour locale; a result like "12:00 AM"
		// does not.
		DateFormat stdFormat = DateFormat.getTimeInstance(DateFormat.SHORT, Locale.US);
		DateFormat localeFormat = DateFormat.getTimeInstance(DateFormat.SHORT, Locale.getDefault());

		String midnight = "";
		try {
			// If parsing fails, midnight stays empty, so the locale is not reported as 24-hour.
			midnight = localeFormat.format(stdFormat.parse("12:00 AM"));
		} catch (ParseException pe) {}
		is24HourLocale = midnight.length() > 0 && !midnight.contains("12");
		return is24HourLocale;
	}

	public static DateFormatter getGMTFormatter(MoxiTimeFormat timeFormat) {
		if (!s_GMTformatters.containsKey(timeFormat)) {
			DateFormatter dateFormat = new DateFormatter(timeFormat.getFormat());
			// GMT formatters use the pattern as given, without the 24-hour rewrite.
			dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
			s_GMTformatters.put(timeFormat, dateFormat);
		}
		return s_GMTformatters.get(timeFormat);
	}

	public static boolean isToday(Calendar date) {
		boolean result = false;
		if (date != null) {
			// This sets the caller's calendar to the account time zone; its instant stays the
			// same, but its fields are recomputed in that zone.
			date.setTimeZone(MoxiAccount.getTimeZone());
			Calendar today = new GregorianCalendar(MoxiAccount.getTimeZone());
			// Both calendars are now in the same zone, so equal day, month and year fields mean
			// the same local day.
			result = date.get(Calendar.DATE) == today.get(Calendar.DATE) &&
					date.get(Calendar.MONTH) == today.get(Calendar.MONTH) &&
					date.get(Calendar.YEAR) == today.get(Calendar.YEAR);
		}
		return result;
	}

	public static int compareStartDate(Calendar date, Calendar startDate, Calendar endDate) {
		return compareStartInterval(date, startDate.getTimeInMillis(), endDate.getTimeInMillis());
	}

	public static int compareStartInterval(Calendar date, long interval1, long interval2 ) {
		long dtmDate = date.getTimeInMillis();

		long start, end;
		// The bounds may come in either order, and the smaller one becomes start.
		if(interval2 >= interval1) {
			start = interval1;
			end = interval2;
		}
		else {
			start = interval2;
			end = interval1;
		}

		// Returns 1 before start, -1 at or after end, and 0 inside the half-open range; with start
		// 100 and end 200, the value 99 gives 1, 100 gives 0 and 200 gives -1.
		return (dtmDate < start) ? 1 : ((dtmDate >= end) ? -1 : 0);
	}

	public static String formatDate(Calendar date, MoxiTimeFormat timeFormat) {
		String result = "";
		if (date == null) {
			result = "";
		} else {
			if (isToday(date)) {
				// A date that falls today shows the "today" string from preferences, defaulting to
				// "Today", instead of a formatted time.
				result = MoxiSharedPreferences.getInstance().getString("today", "Today");
			} else {
				DateFormatter df = getFormatter(timeFormat);
				result = df.format(date.getTime());
			}
		}
		return result;
	}

	public static String formatStartTime(Context context, Calendar startDate, Calendar endDate) {
		String result = "";
		if (startDate == null || endDate == null) {
			result = "";
		} else {
			MoxiTimeFormat timeFormatter = MoxiTimeFormat.getCurrentTimeFormat(context);
			DateFormatter df = getFormatter(timeFormatter);
			String startTime = df.format(startDate.getTime());
			String endTime = df.format(endDate.getTime());

			// In the 12-hour format, when both times share AM or PM, only the start is formatted
			// again with the MoxiTimeFormatTime12NoAmPm format.
			if (timeFormatter == MoxiTimeFormat.MoxiTimeFormatTime12) {
				if (startDate.get(Calendar.AM_PM) == endDate.get(Calendar.AM_PM)) {
					df = getFormatter(MoxiTimeFormat.MoxiTimeFormatTime12NoAmPm);
					startTime = df.format(startDate.getTime());
				}
			}
			result = startTime + " - " + endTime;
		}
		return result;
	}

	public static String formatTime(Context context, Calendar date) {
		String result = "";
		if (date == null) {
			result = "";
		} else {
			MoxiTimeFormat timeFormatter = MoxiTimeFormat.getCurrentTimeFormat(context);
			DateFormatter df = getFormatter(timeFormatter);
			result = df.format(date.getTime());
		}
		return result;
	}

	public static void onTimeFormatOrLocaleChanged() {
		// The next formatter request builds a new one with the current locale, 24-hour setting and
		// time zone.
		s_formatters.clear();
		s_GMTformatters.clear();
	}
}
