/*
 * Static entry point that creates CalendarDateImpl, DateRangeImpl and StopwatchImpl instances
 * behind their interfaces. The conversion and parse methods start from a fresh current-time
 * CalendarDateImpl and then overwrite it, by setting an instant, parsing text or copying calendar
 * fields. Parse failures reach the caller as DateException.
 */
package app.datetime;

import java.util.Date;
import java.util.GregorianCalendar;

/**
 * Metody tworzące daty, zakresy dat i stopery.
 *
 */
public class DateUtils {
	public static CalendarDate now() {
		return new CalendarDateImpl();
	}

	public static CalendarDate createDate(int paramYear, int paramMonth,
			int paramDay, int paramHour, int paramMinutes)
			throws DateException {
		return new CalendarDateImpl(paramYear, paramMonth, paramDay, paramHour,
				paramMinutes);
	}

	public static CalendarDate createDateTime(int paramYear, int paramMonth,
			int paramDay, int paramHour, int paramMinutes, int paramSeconds)
			throws DateException {
		return new CalendarDateImpl(paramYear, paramMonth, paramDay, paramHour,
				paramMinutes, paramSeconds);
	}

	/**
	 * Milliseconds count from the epoch; the result reads them in the default time zone.
	 */
	public static CalendarDate fromMillis(long millis) {
		CalendarDate result = new CalendarDateImpl();
		Date javaDate = new Date(millis);
		result.setDate(javaDate);
		return result;
	}

	public static CalendarDate parseCompact(String value)
			throws DateException {
		CalendarDate result = new CalendarDateImpl();
		result.parseCompact(value);
		return result;
	}

	public static CalendarDate parseWithFormat(String pattern,
			String value) throws DateException {
		CalendarDate result = new CalendarDateImpl();
		result.parseWithFormat(pattern, value);
		return result;
	}

	/**
	 * A null date raises NullPointerException at getTime.
	 */
	public static CalendarDate fromJavaDate(Date date) {
		CalendarDate result = new CalendarDateImpl();
		Date javaDate = new Date(date.getTime());
		result.setDate(javaDate);
		return result;
	}

	public static CalendarDate fromDate(Date date) {
		return fromJavaDate(date);
	}

	public static CalendarDate parse(String value) throws DateException {
		return parseCompact(value);
	}

	public static String formatNow() {
		return now().toString();
	}

	/**
	 * Goes through setCalendar, so the source's milliseconds are dropped.
	 */
	public static CalendarDate fromCalendar(GregorianCalendar calendar) {
		CalendarDateImpl result = new CalendarDateImpl();
		result.setCalendar(calendar);
		return result;
	}

	/**
	 * The first eight compact characters are yyyyMMdd, and the nine zeros fill HHmmssSSS to give
	 * midnight; if parsing fails, the argument itself is returned rather than a new object.
	 */
	public static CalendarDate startOfDay(CalendarDate date) {
		String str = date.formatCompact()
				.substring(0, 8)
				+ "000000000";
		CalendarDate result = date;
		try {
			result = parseCompact(str);
		} catch (DateException e) {
		}
		return result;
	}

	/**
	 * Same steps as startOfDay; 235959999 is the last millisecond of the day.
	 */
	public static CalendarDate endOfDay(CalendarDate date) {
		String str = date.formatCompact()
				.substring(0, 8)
				+ "235959999";
		CalendarDate result = date;
		try {
			result = parseCompact(str);
		} catch (DateException e) {
		}
		return result;
	}

	/**
	 * Stores the arguments as given; which of them matter depends on the kind, as
	 * DateRangeImpl.getStartDate and getEndOrToday show.
	 */
	public static DateRange createRange(int paramDays,
			DateRange.RangeKind paramRangeKind,
			CalendarDate startDate,
			CalendarDate endDate) {
		DateRangeImpl range = new DateRangeImpl(paramDays,
				paramRangeKind, startDate,
				endDate);
		return range;
	}

	/**
	 * Uses a zero day count and today's midnight for both stored dates.
	 */
	public static DateRange createRangeOfType(
			DateRange.RangeKind paramRangeKind) {
		return new DateRangeImpl(paramRangeKind);
	}

	public static Stopwatch createStopwatch() {
		return new StopwatchImpl();
	}
}
