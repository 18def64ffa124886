/*
 * Wraps one mutable GregorianCalendar with Monday as the first day of the week and exposes 1-based
 * months through the field getters. The numeric constructors reject values that the lenient
 * calendar would roll over. The parse methods use a non-lenient SimpleDateFormat and then move the
 * same calendar to the parsed instant. equals, compareTo and hashCode are all built from the local
 * fields year through millisecond, so they agree with each other, and several public methods only
 * forward to one implementation.
 */
package app.datetime;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

class CalendarDateImpl implements CalendarDate {
	/**
	 * The only state: every getter, mutator and formatter reads or changes this instance, so one
	 * object handed to several callers changes for all of them.
	 */
	private GregorianCalendar calendar = null;

	/**
	 * Starts at the current instant, milliseconds included, in the default time zone and locale.
	 */
	CalendarDateImpl() {
		this.calendar = new GregorianCalendar();
		this.calendar.setFirstDayOfWeek(Calendar.MONDAY);
	}

	CalendarDateImpl(int paramYear, int paramMonth, int paramDay,
			int paramHour, int paramMinute) throws DateException {
		// Months are 1-based here and 0-based in the calendar, so month 2 is passed as 1; seconds
		// and milliseconds start at zero.
		this.calendar = new GregorianCalendar(paramYear, paramMonth - 1,
				paramDay, paramHour, paramMinute);
		this.calendar.setFirstDayOfWeek(Calendar.MONDAY);

		// The calendar is lenient and rolls overflowing fields over. For example, day 32 of month
		// 1 becomes day 1 of month 2. Comparing each field back rejects such input.
		if (paramYear != this.calendar.get(Calendar.YEAR)) {
			throw new DateException("Rok jest nieprawidłowy");
		}
		if (paramMonth != this.calendar.get(Calendar.MONTH) + 1) {
			throw new DateException("Miesiąc jest nieprawidłowy");
		}
		if (paramDay != this.calendar.get(Calendar.DATE)) {
			throw new DateException("Dzień jest nieprawidłowy");
		}
		if (paramHour != this.calendar.get(Calendar.HOUR_OF_DAY)) {
			throw new DateException("Godzina jest nieprawidłowa");
		}
		if (paramMinute != this.calendar.get(Calendar.MINUTE))
			throw new DateException("Minuta jest nieprawidłowa");
	}

	/**
	 * Validates like the five-argument constructor, plus seconds; milliseconds start at zero.
	 */
	CalendarDateImpl(int paramYear, int paramMonth, int paramDay,
			int paramHour, int paramMinute, int paramSecond) {
		try {
			this.calendar = new GregorianCalendar(paramYear, paramMonth - 1,
					paramDay, paramHour, paramMinute, paramSecond);
			this.calendar.setFirstDayOfWeek(Calendar.MONDAY);

			if (paramYear != this.calendar.get(Calendar.YEAR)) {
				throw new DateException("Rok jest nieprawidłowy");
			}
			if (paramMonth != this.calendar.get(Calendar.MONTH) + 1) {
				throw new DateException("Miesiąc jest nieprawidłowy");
			}
			if (paramDay != this.calendar.get(Calendar.DATE)) {
				throw new DateException("Dzień jest nieprawidłowy");
			}
			if (paramHour != this.calendar.get(Calendar.HOUR_OF_DAY)) {
				throw new DateException("Godzina jest nieprawidłowa");
			}
			if (paramMinute != this.calendar.get(Calendar.MINUTE)) {
				throw new DateException("Wartość minut jest nieprawidłowa");
			}
			if (paramSecond != this.calendar.get(Calendar.SECOND))
				throw new DateException("Wartość sekund jest nieprawidłowa");
		} catch (DateException e) {
			// Same checks as above plus seconds. DateException leaves unchecked through
			// sneakyThrow, because this constructor declares no throws.
			throw sneakyThrow(e);
		}
	}

	// Rzuca wyjątek sprawdzany bez deklarowania go w sygnaturze
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}

	/**
	 * Seventeen digits from year down to milliseconds, in the default zone; parseCompact reads the
	 * same pattern, and DateUtils.startOfDay and endOfDay keep its first eight characters.
	 */
	public String formatCompact() {
		SimpleDateFormat dateFormat = new SimpleDateFormat(
				"yyyyMMddHHmmssSSS");
		return dateFormat.format(this.calendar.getTime());
	}

	public String format() {
		return formatCompact();
	}

	public String toCompactString() {
		return formatCompact();
	}

	public int getMillis() {
		return this.calendar.get(Calendar.MILLISECOND);
	}

	public void addMillis(int paramMillis) {
		// add carries any overflow into higher fields.
		this.calendar.add(Calendar.MILLISECOND, paramMillis);
	}

	/**
	 * Negates the count and adds it, so a negative argument moves forward; e.g. subtracting 1 from
	 * day 1 of month 3 gives the last day of month 2, with time of day kept.
	 */
	public void subtractDays(int paramDays) {
		this.calendar.add(Calendar.DATE, paramDays * -1);
	}

	/**
	 * A new SimpleDateFormat per call, so no formatter instance is shared between calls or
	 * threads.
	 */
	public String format2(String pattern) {
		SimpleDateFormat dateFormat = new SimpleDateFormat(
				pattern);
		return dateFormat.format(this.calendar.getTime());
	}

	public String format(String pattern) {
		return format2(pattern);
	}

	/**
	 * Rebuilds the calendar from the source's fields read in the source's own zone, so
	 * milliseconds become zero and the new calendar uses the default zone.
	 */
	public void setCalendar(GregorianCalendar source) {
		this.calendar = new GregorianCalendar(
				source.get(Calendar.YEAR),
				source.get(Calendar.MONTH),
				source.get(Calendar.DATE),
				source.get(Calendar.HOUR_OF_DAY),
				source.get(Calendar.MINUTE),
				source.get(Calendar.SECOND));
		this.calendar.setFirstDayOfWeek(Calendar.MONDAY);
	}

	public Date getDate() {
		return this.calendar.getTime();
	}

	public Date toDate() {
		return getDate();
	}

	public Date toJavaDate() {
		return getDate();
	}

	/**
	 * Copies the instant into a fresh calendar, so later changes to either object do not reach the
	 * other.
	 */
	public CalendarDate copy() {
		CalendarDateImpl result = new CalendarDateImpl();
		result.calendar
				.setTimeInMillis(this.calendar.getTimeInMillis());
		return result;
	}

	/**
	 * Equal whenever compareTo gives 0, which also holds against other CalendarDate
	 * implementations with the same fields.
	 */
	public boolean equals(Object other) {
		return ((other instanceof CalendarDate))
				&& (compareTo((CalendarDate) other) == 0);
	}

	public int hashCode() {
		// Built from the same local fields that compareTo uses, so equal dates hash alike.
		int result = getYear();
		result = 31 * result + getMonth();
		result = 31 * result + getDay();
		result = 31 * result + getHour();
		result = 31 * result + getMinute();
		result = 31 * result + getSecond();
		return 31 * result + getMillis();
	}

	public void setDate(Date date) {
		this.calendar.setTime(date);
	}

	public int getDay() {
		return this.calendar.get(Calendar.DATE);
	}

	public int getMonth() {
		return this.calendar.get(Calendar.MONTH) + 1;
	}

	public int getYear() {
		return this.calendar.get(Calendar.YEAR);
	}

	/**
	 * Non-lenient parsing rejects out-of-range fields such as month 13; on failure the calendar is
	 * left unchanged and the ParseException becomes the cause.
	 */
	public void parseCompact(String value) throws DateException {
		SimpleDateFormat dateFormat = new SimpleDateFormat(
				"yyyyMMddHHmmssSSS");
		try {
			dateFormat.setLenient(false);
			Date date = dateFormat.parse(value);
			this.calendar.setTime(date);
		} catch (ParseException e) {
			throw new DateException(
					"Błąd podczas tworzenia daty, format: yyyyMMddHHmmssSSS, wartość: "
							+ value, e);
		}
	}

	public void parseWithFormat(String pattern, String value)
			throws DateException {
		SimpleDateFormat dateFormat = new SimpleDateFormat(
				pattern);
		try {
			dateFormat.setLenient(false);
			Date date = dateFormat.parse(value);
			this.calendar.setTime(date);
		} catch (ParseException e) {
			throw new DateException("Błąd podczas tworzenia daty, format: "
					+ pattern + ", wartość: " + value,
					e);
		}
	}

	/**
	 * A new calendar built from the local fields, so milliseconds are zero and the first day of
	 * the week is the locale default rather than Monday.
	 */
	public GregorianCalendar toGregorianCalendar() {
		return new GregorianCalendar(getYear(), getMonth() - 1, getDay(),
				getHour(), getMinute(), getSecond());
	}

	public GregorianCalendar getCalendar() {
		return toGregorianCalendar();
	}

	public GregorianCalendar toCalendar() {
		return toGregorianCalendar();
	}

	public int getHour() {
		return this.calendar.get(Calendar.HOUR_OF_DAY);
	}

	public String toString() {
		return format2("dd.MM.yyyy HH:mm:ss:SSS");
	}

	/**
	 * Compares year, then month, and on down to millisecond, and returns at the first difference;
	 * e.g. month 3 against month 2 gives 1 without looking at days, and results are only -1, 0 or
	 * 1.
	 */
	public int compareTo(CalendarDate other) {
		if (getYear() < other.getYear()) {
			return -1;
		}
		if (getYear() > other.getYear()) {
			return 1;
		}
		if (getMonth() < other.getMonth()) {
			return -1;
		}
		if (getMonth() > other.getMonth()) {
			return 1;
		}
		if (getDay() < other.getDay()) {
			return -1;
		}
		if (getDay() > other.getDay()) {
			return 1;
		}
		if (getHour() < other.getHour()) {
			return -1;
		}
		if (getHour() > other.getHour()) {
			return 1;
		}
		if (getMinute() < other.getMinute()) {
			return -1;
		}
		if (getMinute() > other.getMinute()) {
			return 1;
		}
		if (getSecond() < other.getSecond()) {
			return -1;
		}
		if (getSecond() > other.getSecond()) {
			return 1;
		}
		if (getMillis() < other.getMillis()) {
			return -1;
		}
		if (getMillis() > other.getMillis()) {
			return 1;
		}
		return 0;
	}

	public int getMinute() {
		return this.calendar.get(Calendar.MINUTE);
	}

	public int getSecond() {
		return this.calendar.get(Calendar.SECOND);
	}
}
