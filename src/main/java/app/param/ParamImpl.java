/*
 * Holds one named parameter: a name, a ValueType fixed by the constructor chosen, the value, and a
 * null flag. A null input goes through markNull, so getValue never returns null. BigDecimal values
 * are stored as Decimal, and Date and CalendarDate values as Timestamp, so callers can cast by
 * type after checking isNull.
 */
package app.param;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.Date;

import app.datetime.CalendarDate;
import app.decimal.Decimal;
import app.decimal.Decimals;

class ParamImpl implements NamedValue {
    private String name;
    private boolean nullFlag = false;
    private ValueType valueType;
    private Object value;

    /**
     * An int can never be null, so the null flag stays false.
     */
    ParamImpl(String name, int value) {
        valueType = ValueType.INTEGER;
        this.value = Integer.valueOf(value);
        this.name = name;
        nullFlag = false;
    }

    ParamImpl(String name, Integer value) {
        valueType = ValueType.INTEGER;
        this.value = value;
        this.name = name;
        nullFlag = false;
        if (value == null) markNull();
    }

    ParamImpl(String name, String value) {
        valueType = ValueType.STRING;
        this.value = value;
        this.name = name;
        nullFlag = false;
        if (value == null) markNull();
    }

    /**
     * The value is converted to a Decimal so that NUMBER values share one class.
     */
    ParamImpl(String name, BigDecimal value) {
        valueType = ValueType.NUMBER;
        this.name = name;
        nullFlag = false;
        if (value == null) markNull();
        else this.value = Decimals.ofBigDecimal(value);
    }

    ParamImpl(String name, Date value) {
        valueType = ValueType.TIMESTAMP;
        this.name = name;
        nullFlag = false;
        if (value == null) markNull();
        else this.value = new Timestamp(value.getTime());
    }

    /**
     * An explicit null of any type.
     */
    ParamImpl(String name, ValueType valueType) {
        this.valueType = valueType;
        this.value = new String("NULL");
        this.name = name;
        nullFlag = true;
    }

    /**
     * Uses the millis of CalendarDate.getDate().
     */
    ParamImpl(String name, CalendarDate value) {
        valueType = ValueType.TIMESTAMP;
        this.name = name;
        nullFlag = false;
        if (value == null) markNull();
        else this.value = new Timestamp(value.getDate().getTime());
    }

    ParamImpl(String name, Decimal value) {
        valueType = ValueType.NUMBER;
        this.value = value;
        this.name = name;
        nullFlag = false;
        if (value == null) markNull();
    }

    /**
     * Stores the placeholder text "NULL" and sets the flag that SqlUtils checks before it reads
     * the value.
     */
    private void markNull() {
        value = new String("NULL");
        nullFlag = true;
    }

    @Override
    public boolean isNull() {
        return nullFlag;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public ValueType getType() {
        return valueType;
    }

    @Override
    public Object getValue() {
        return value;
    }
}
