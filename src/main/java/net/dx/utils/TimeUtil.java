/*
 * Stateless time helpers: now and formatTime work in epoch milliseconds, format renders any Date
 * with a pattern such as the constants here, and getWeekRange gives the bounds of the current
 * Monday-to-Sunday week for range queries.
 */
package net.dx.utils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Clock readings and date formatting, in epoch milliseconds and the device's time zone.
 */
public final class TimeUtil {

	public static final String DATE_FORMAT = "yyyy-MM-dd";
	public static final String DATE_TIME_FORMAT = "yyyy-MM-dd HH:mm";
	public static final String FINISHED_TIME_FORMAT = "MM-dd HH:mm";

	private TimeUtil() {
	}

	public static long now() {
		return System.currentTimeMillis();
	}

	public static String formatTime(long millis, String pattern) {
		return format(new Date(millis), pattern);
	}

	public static String format(Date date, String pattern) {
		// A new formatter on each call keeps callers on different threads apart, since
		// SimpleDateFormat holds state while it formats.
		return new SimpleDateFormat(pattern, Locale.getDefault()).format(date);
	}

	/**
	 * The current week, Monday 00:00:00.000 ("mon") to Sunday 23:59:59.999 ("sun").
	 */
	public static Map<String, Long> getWeekRange() {
		Calendar c = Calendar.getInstance();
		c.set(Calendar.HOUR_OF_DAY, 0);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		// Calendar's weeks may start on Sunday: count back to this week's Monday.
		int sinceMonday = (c.get(Calendar.DAY_OF_WEEK) + 5) % 7;
		// DAY_OF_WEEK runs from Sunday 1 to Saturday 7, so Monday (2) gives (2+5)%7 = 0 and Sunday
		// (1) gives 6; on a Wednesday (4) this steps back 2 days.
		c.add(Calendar.DAY_OF_MONTH, -sinceMonday);
		Map<String, Long> range = new HashMap<String, Long>();
		range.put("mon", c.getTimeInMillis());
		c.add(Calendar.DAY_OF_MONTH, 7);
		// Seven calendar days after Monday's midnight, less one millisecond, is the last instant
		// of Sunday; adding days rather than a fixed count of milliseconds keeps a daylight-saving
		// change inside the week.
		range.put("sun", c.getTimeInMillis() - 1);
		return range;
	}
}
