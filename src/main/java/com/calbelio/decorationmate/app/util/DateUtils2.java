package com.calbelio.decorationmate.app.util;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class DateUtils2 {

	public static Date parseDate(String text, String format) {
		DateFormat formatter = new SimpleDateFormat(format);
		Date date = null;
		try {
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
				diffInMillisec = 24 * 60 * 60 * 1000 + date2.getTime() - date1.getTime();
			}
			diffInMillisec = Math.abs(diffInMillisec);
			return (diffInMillisec / (60 * 1000));
		}
		return diffInMillisec;
	}
}
