/*
 * Static helpers that read calendar fields of a Date in the default time zone, format and parse
 * dates with SimpleDateFormat, and measure minutes between two times. Each call builds its own
 * Calendar or SimpleDateFormat, so no formatter state is shared between threads.
 */
package com.calbelio.decorationmate.app.util;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Calendar fields of a date and date text. parseDate(text, format) gives null when the text does
 * not match.
 */
public class DateUtils {

	/**
	 * Indexed by getDayOfWeek, with Sunday first.
	 */
	private static final String[] WEEKDAYS = { "星期日", "星期一", "星期二", "星期三", "星期四", "星期五", "星期六" };

	private static Calendar calendar(Date date) {
		Calendar c = Calendar.getInstance();
		c.setTime(date);
		return c;
	}

	public static int getYear(Date date) {
		return calendar(date).get(Calendar.YEAR);
	}

	/** Month of the year, 1 = January. */
	public static int getMonth(Date date) {
		return calendar(date).get(Calendar.MONTH) + 1;
	}

	public static int getDayOfMonth(Date date) {
		return calendar(date).get(Calendar.DAY_OF_MONTH);
	}

	public static int getDaysInMonth(Date date) {
		return calendar(date).getActualMaximum(Calendar.DAY_OF_MONTH);
	}

	/** Number of the month's last day, e.g. 29 for February 2024. */
	public static int getLastDayOfMonth(Date date) {
		return getDaysInMonth(date);
	}

	/** Day of the week, 0 = Sunday ... 6 = Saturday. */
	public static int getDayOfWeek(Date date) {
		// Calendar.SUNDAY is 1, so Sunday (1) becomes 0 and Saturday (7) becomes 6, matching the
		// WEEKDAYS indexes.
		return calendar(date).get(Calendar.DAY_OF_WEEK) - Calendar.SUNDAY;
	}

	/** Weekday text, e.g. "星期一". */
	public static String getWeekday(Date date) {
		return WEEKDAYS[getDayOfWeek(date)];
	}

	public static String formatDate(Date date, String format) {
		return new SimpleDateFormat(format).format(date);
	}

	/** Date as "yyyy-MM-dd". */
	public static String formatDate(Date date) {
		return formatDate(date, "yyyy-MM-dd");
	}

	public static Date parseDate(String text, String format) {
		DateFormat formatter = new SimpleDateFormat(format);
		Date date = null;
		try {
			// Text that does not match leaves date null; parse reads from the start and can
			// succeed even when extra characters follow.
			date = formatter.parse(text);
		} catch (ParseException e) {
		}
		return date;
	}

	public static long minutesBetween(Date date1, Date date2) {
		long diffInMillisec = 0;
		if (date1 != null && date2 != null) {
			if (date2.getTime() >= date1.getTime()) {
				diffInMillisec = date2.getTime() - date1.getTime();
			} else if (date2.getTime() < date1.getTime()) {
				// An earlier date2 is taken as the next day. For example, 23:50 to 00:10 on the
				// same date is -85,200,000 ms, and adding 86,400,000 gives 1,200,000 ms, which is
				// 20 minutes.
				diffInMillisec = 24 * 60 * 60 * 1000 + date2.getTime() - date1.getTime();
			}
			diffInMillisec = Math.abs(diffInMillisec);
			// Integer division drops partial minutes, so 119 seconds gives 1.
			return (diffInMillisec / (60 * 1000));
		}
		// If either date is null, the result is 0.
		return diffInMillisec;
	}
}
