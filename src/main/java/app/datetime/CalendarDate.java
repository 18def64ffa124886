package app.datetime;

import java.util.Date;
import java.util.GregorianCalendar;

/**
 * Wrapper dla java.util.GregorianCalendar.
 *
 */
public interface CalendarDate extends Comparable<CalendarDate> {
	//wszystkie gettery zwracają liczby (int), miesiąc -> 1 styczeń, itd...
	
	public int getYear();
	public int getMonth();
	public int getDay();
	public int getHour();
	public int getMinute();
	public int getSecond();
	public int getMillis();
	
	/**
	 * Changes this date in place; call copy() first to keep the original.
	 */
	public void addMillis(int paramMillis);
	/**
	 * Changes this date in place; a negative count moves it forward.
	 */
	public void subtractDays(int paramDays);
	/**
	 * Seventeen digits from year down to milliseconds, with no separators.
	 */
	public String formatCompact();
	// to samo co formatCompact
	public String format();
	public String toCompactString();
	public String format2(String pattern);
	// to samo co format2
	public String format(String pattern);
	public Date getDate();
	// to samo co getDate
	public Date toDate();
	public Date toJavaDate();
	public CalendarDate copy();
	public void setDate(Date date);
	public void parseCompact(String value) throws DateException;
	public void parseWithFormat(String pattern, String value) throws DateException;
	public GregorianCalendar toGregorianCalendar();
	// to samo co toGregorianCalendar
	public GregorianCalendar getCalendar();
	public GregorianCalendar toCalendar();
}
