/*
 * Static helpers that build NamedValue parameters backed by ParamImpl. They can build a single
 * parameter, a one-element list, or a whole list from the fields of a UdrStruct record. A record
 * field's type decides which kind of parameter it becomes, and fields with no matching kind are
 * dropped.
 */
package app.param;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;

import app.datetime.CalendarDate;
import app.decimal.Decimal;
import udr.model.UdrStruct;

public class ParamFactory {

    public static ArrayList<NamedValue> createList() {
        return new ArrayList<NamedValue>();
    }

    /**
     * Builds a null parameter of the given type. isNull is true, so SQL receives NULL.
     */
    public static NamedValue nullParam(String name, TypedValue.ValueType valueType) {
        return new ParamImpl(name, valueType);
    }

    public static ArrayList<NamedValue> intParamList(String name, int value) {
        NamedValue param = intParam(name, value);
        ArrayList<NamedValue> list = createList();
        list.add(param);
        return list;
    }

    public static ArrayList<NamedValue> stringParamList(String name, String value) {
        NamedValue param = stringParam(name, value);
        ArrayList<NamedValue> list = createList();
        list.add(param);
        return list;
    }

    /**
     * An int can never be null. integerParam turns a null Integer into a null parameter.
     */
    public static NamedValue intParam(String name, int value) {
        return new ParamImpl(name, value);
    }

    public static NamedValue integerParam(String name, Integer value) {
        return new ParamImpl(name, value);
    }

    public static NamedValue stringParam(String name, String value) {
        return new ParamImpl(name, value);
    }

    /**
     * The value is stored as a Decimal, and a null value gives a null parameter.
     */
    public static NamedValue decimalParam(String name, BigDecimal value) {
        return new ParamImpl(name, value);
    }

    /**
     * The value is stored as a TIMESTAMP and written to SQL later as UTC text.
     */
    public static NamedValue dateParam(String name, Date value) {
        return new ParamImpl(name, value);
    }

    public static NamedValue dateTimeParam(String name, CalendarDate value) {
        return new ParamImpl(name, value);
    }

    public static NamedValue numberParam(String name, Decimal value) {
        return new ParamImpl(name, value);
    }

    /**
     * Returns null for a type without a case. A null Boolean throws NullPointerException when it
     * is unboxed.
     */
    public static NamedValue fromField(UdrStruct.UdrField field) {
        switch (field.getType()) {
            case BIGDECIMAL:
                return decimalParam(field.getName(), (BigDecimal)field.getValue());
            case BOOLEAN:
                // BOOLEAN becomes an integer parameter: true gives 1 and false gives 0.
                Integer integer = ((Boolean)field.getValue()).booleanValue() ? 1 : 0;
                return intParam(field.getName(), integer);
            case DATE:
                return dateParam(field.getName(), (Date)field.getValue());
            case IDENTIFIER:
                return integerParam(field.getName(), (Integer)field.getValue());
            case INTEGER:
                return integerParam(field.getName(), (Integer)field.getValue());
            case STRING:
                return stringParam(field.getName(), (String)field.getValue());
            default:
                return null;
        }
    }

    /**
     * Keeps the record's iteration order and drops fields for which fromField returns null.
     */
    public static ArrayList<NamedValue> fromRecord(UdrStruct record) {
        ArrayList<NamedValue> paramList = createList();
        for (Iterator<UdrStruct.UdrField> iterator = record.asIterator(); iterator.hasNext();) {
            UdrStruct.UdrField field = iterator.next();
            NamedValue param = fromField(field);
            if (param != null) paramList.add(param);
        }
        return paramList;
    }
}
