package app.datetime;

/**
 * Interfejs umożliwiający definiowanie zakresów dat.<br>
 * Dostępne typy zakresów dat:<br>
 * <ul>
 * <li><b>START_DAY</b> - zakres zawierający dzień rozpoczęcia oraz dzień dzisiejszy</li>
 * <li><b>BEGIN_AND_END</b> - zakres zawierajacy dzień rozpoczęcia i dzień zakończenia</li>
 * <li><b>DAYS_BACK</b> - zakres zawierający maksymalnie <i>n</i> dni wstecz, gdzie <i>n</i> to liczba podana jako parametr kontruktora</li>
 * <li><b>TODAY</b> - zakres zawierający tylko dzień dzisiejszy</li>
 * <li><b>ALL</b> - zakres zawierający wszystkie dni (zakres: 01.01.1970r. - dzień dzisiejszy)</li>
 * </ul>
 *
 */
public interface DateRange extends Comparable<DateRange> {
	public RangeKind getType();
	public CalendarDate getBaseDate();

	public CalendarDate getStartDate();
	public CalendarDate getEndDate();
	/**
	 * Implementations return the stored end only for BEGIN_AND_END and today otherwise.
	 */
	public CalendarDate getEndOrToday();
	
	/**
	 * Ranges compare by kind first in this declaration order, so reordering the constants changes
	 * sorting.
	 */
	public enum RangeKind {ALL, BEGIN_AND_END, DAYS_BACK, START_DAY, TODAY};
}
