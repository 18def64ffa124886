/*
 * Builds one WHERE-clause condition for report queries from a filter type and a single value, and
 * supplies the named parameters that condition references. Because the constructor is private, the
 * two static factories are the only way to create an instance. Each instance pairs a FilterType
 * with either a DateRange or a comma-separated string. A caller appends filterSql() to a query and
 * binds parameters(). Both methods switch on the same type, so the :FromDate, :ToDate and :Type
 * placeholders line up with the parameter names.
 */
package app.filter.criteria;

import app.param.NamedValue;
import app.param.ParamFactory;
import app.datetime.DateRange;
import app.datetime.DateUtils;

public class CommonFilter implements ReportFilter {
	
	private final FilterType type;
	/**
	 * Holds a DateRange for the date-period types, a comma-separated string for COMMON_ISACTIVE_IN
	 * and an Integer for COMMON_TYPE_NUMBER, and the methods cast it according to type.
	 */
	private final Object value;
	
	private CommonFilter(FilterType type, Object value) {
		this.type = type;
		this.value = value;
	}
	
	public static CommonFilter operationPeriod(DateRange range) {
		 return new CommonFilter(FilterType.COMMON_DATE_OPERATION_PERIOD, range);
	}
	
	public static CommonFilter activeIn(boolean includeActive, boolean includeInactive) {
		StringBuilder b = new StringBuilder();
		// Inactive is written first, so both flags give "0,1,", and removing the trailing comma
		// leaves "0,1"; only the active flag gives "1".
		if(includeInactive) b.append("0,");
		if(includeActive)b.append("1,");
		if(b.toString().endsWith(",")) {
			b.deleteCharAt(b.length()-1);
		}
		
		return new CommonFilter(FilterType.COMMON_ISACTIVE_IN, b.toString());
	}

	@Override
	public NamedValue[] parameters() {
		switch(type) {
		case COMMON_DATE_CREATION_PERIOD: {
			DateRange range = (DateRange)value;
			return new NamedValue[]{
					
					ParamFactory.dateTimeParam("FromDate", DateUtils.startOfDay(range.getStartDate())),
					ParamFactory.dateTimeParam("ToDate", DateUtils.endOfDay(range.getEndOrToday()))
			};
		}
		case COMMON_DATE_OPERATION_PERIOD: {
			DateRange range = (DateRange)value;
			// Widens the range to whole days: FromDate is the start of the start date's day, and
			// ToDate is the end of the day returned by getEndOrToday.
			return new NamedValue[]{
					ParamFactory.dateTimeParam("FromDate", DateUtils.startOfDay(range.getStartDate())),
					ParamFactory.dateTimeParam("ToDate", DateUtils.endOfDay(range.getEndOrToday()))
			};
		}
		case COMMON_DATE_LASTUPDATE_PERIOD: {
			DateRange range = (DateRange)value;
			return new NamedValue[]{
					ParamFactory.dateTimeParam("FromDate", range.getStartDate()),
					ParamFactory.dateTimeParam("ToDate", range.getEndOrToday())
			};
		}	
		case COMMON_ISACTIVE_IN:
			return new NamedValue[]{
					ParamFactory.stringParam("IsActiveIn", "")
			};
		case COMMON_TYPE_NUMBER:
			return new NamedValue[]{
				ParamFactory.integerParam("Type", (Integer)value)
			};
		
		default:
			return null;
		}
	}

	@Override
	public FilterType getType() {
		return type;
	}

	@Override
	public String filterSql() {
		switch(type) {
		case COMMON_DATE_CREATION_PERIOD:
			DateRange creationRange = (DateRange)value;
			switch (creationRange.getType()) {
			case BEGIN_AND_END: return " AND Creation>=:FromDate AND Creation<=:ToDate";
			case START_DAY:
			case TODAY:
			case DAYS_BACK: return " AND Creation>=:FromDate";
			default:
				return "";
			}
		case COMMON_DATE_OPERATION_PERIOD:
			DateRange op_range = (DateRange)value;
			// Only BEGIN_AND_END bounds both ends; START_DAY, TODAY and DAYS_BACK compare against
			// FromDate alone, and any other range type adds no condition.
			switch (op_range.getType()) {
			case BEGIN_AND_END: return " AND OperationDate>=:FromDate AND OperationDate<=:ToDate";
			case START_DAY:
			case TODAY:
			case DAYS_BACK: return " AND OperationDate>=:FromDate";
			default:
				return "";
			}
		case COMMON_DATE_LASTUPDATE_PERIOD:
			DateRange lu_range = (DateRange)value;
			switch (lu_range.getType()) {
			case BEGIN_AND_END: return " AND LastUpdate>=:FromDate AND LastUpdate<=:ToDate";
			case START_DAY:
			case TODAY:
			case DAYS_BACK: return " AND LastUpdate>=:FromDate";
			default:
				return "";
			}
		case COMMON_ISACTIVE_IN:
			return " AND IsActive IN(" + (String)value + ")";
		case COMMON_TYPE_NUMBER:
			return " AND Type=:Type";
		
		default:
			return "";
		}	
	}

	@Override
	public Object getValue() {
		return value;
	}

}
