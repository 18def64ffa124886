/*
 * Holds a range kind, a day count and two dates, and derives the start and effective end from the
 * kind on every call. Only BEGIN_AND_END uses the stored end date; every other kind ends at
 * today's midnight. DAYS_BACK and TODAY recompute their start from today, so their results shift
 * once the clock passes midnight.
 */
package app.datetime;

class DateRangeImpl implements DateRange {
	private int days;
	private DateRange.RangeKind rangeKind = null;

	private CalendarDate startDate = null;
	private CalendarDate endDate = null;

	DateRangeImpl(int paramDays, DateRange.RangeKind paramRangeKind,
			CalendarDate paramStartDate, CalendarDate paramEndDate) {
		this.days = paramDays;
		this.rangeKind = paramRangeKind;
		this.startDate = paramStartDate;
		this.endDate = paramEndDate;
	}

	DateRangeImpl(DateRange.RangeKind paramRangeKind) {
		this(0, paramRangeKind, today(), today());
	}

	/**
	 * Formats now as date-only text and parses it back, which gives midnight of the current local
	 * day; if that fails, the current time is returned with its time of day.
	 */
	private static CalendarDate today() {
		try {
			return DateUtils.parseWithFormat("yyyy-MM-dd", DateUtils.now()
					.format2("yyyy-MM-dd"));
		} catch (DateException e) {
		}
		return DateUtils.now();
	}

	public CalendarDate getBaseDate() {
		return this.startDate;
	}

	/**
	 * Orders by kind in enum declaration order, then by start date, then by effective end date.
	 */
	public int compareTo(DateRange other) {
		int result = this.rangeKind.compareTo(other.getType());
		if (result == 0)
			result = getStartDate().compareTo(other.getStartDate());
		if (result == 0)
			result = getEndOrToday().compareTo(
					other.getEndOrToday());
		return result;
	}

	public DateRange.RangeKind getType() {
		return this.rangeKind;
	}

	/**
	 * ALL starts at midnight of the local day that holds one millisecond after the epoch;
	 * DAYS_BACK with days 7 returns today's midnight moved back seven days.
	 */
	public CalendarDate getStartDate() {
		switch (this.rangeKind) {
		case ALL:
			try {
				return DateUtils.parseWithFormat("yyyy-MM-dd", DateUtils
						.fromMillis(1L).format2("yyyy-MM-dd"));
			} catch (DateException e) {
				e.printStackTrace();
				return DateUtils.now();
			}
		case BEGIN_AND_END:
			return this.startDate;
		case DAYS_BACK: {
			CalendarDate date = today();
			date.subtractDays(this.days);
			return date;
		}
		case START_DAY:
			return this.startDate;
		default:
			return today();
		}
	}

	public CalendarDate getEndDate() {
		return this.endDate;
	}

	public CalendarDate getEndOrToday() {
		if (this.rangeKind != DateRange.RangeKind.BEGIN_AND_END) {
			return today();
		}
		return this.endDate;
	}
}
