package udr.model;

import java.math.BigDecimal;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;

/**
 * Mutable record. Fields keep the order in which they were first set. Names are matched without
 * regard to case, so "DESCTYPE" reads a field set as "DescType"; setting an existing name again
 * replaces its type and value in place.
 */
public class DataRecordBuilder implements UdrStruct {
    private final LinkedHashMap<String, UdrField> fields = new LinkedHashMap<String, UdrField>();

    private static String key(String name) {
        return name.toLowerCase(Locale.ROOT);
    }

    public void addField(UdrField field) {
        fields.put(key(field.getName()), field);
    }

    private void set(String name, UdrType type, Object value) {
        addField(new FieldImpl(name, type, value));
    }

    /**
     * Missing fields fail; a field holding null gives null.
     */
    private Object typed(String name, Class<?> cls) throws DataException {
        Object value = getValue(name);
        if (value != null && !cls.isInstance(value)) {
            throw new DataException("Pole " + name + " nie jest typu " + cls.getSimpleName());
        }
        return value;
    }

    private UdrField field(String name) throws DataException {
        UdrField field = fields.get(key(name));
        if (field == null) {
            throw new DataException("Brak pola: " + name);
        }
        return field;
    }

    @Override
    public Object getValue(String name) throws DataException {
        return field(name).getValue();
    }

    private Object valueOrNull(String name) {
        UdrField field = fields.get(key(name));
        return field == null ? null : field.getValue();
    }

    @Override
    public UdrStruct getStruct(String name) {
        return (UdrStruct) valueOrNull(name);
    }

    @Override
    public UdrTable getTable(String name) throws DataException {
        return (UdrTable) typed(name, UdrTable.class);
    }

    @Override
    public BigDecimal getBigDecimal(String name) throws DataException {
        return (BigDecimal) typed(name, BigDecimal.class);
    }

    @Override
    public Date getDate(String name) throws DataException {
        return (Date) typed(name, Date.class);
    }

    @Override
    public Boolean getBoolean(String name) throws DataException {
        return (Boolean) typed(name, Boolean.class);
    }

    @Override
    public String getString(String name) {
        return (String) valueOrNull(name);
    }

    @Override
    public Integer getInteger(String name) {
        return UdrFactory.toInteger(valueOrNull(name));
    }

    @Override
    public UdrIdentifier getIdentifier(String name) throws DataException {
        return (UdrIdentifier) typed(name, UdrIdentifier.class);
    }

    @Override
    public UdrType getFieldType(String name) throws DataException {
        return field(name).getType();
    }

    @Override
    public boolean isNull(String name) {
        return valueOrNull(name) == null;
    }

    @Override
    public boolean containsField(String name) {
        return fields.containsKey(key(name));
    }

    @Override
    public Iterator<UdrField> asIterator() {
        return fields.values().iterator();
    }

    public void setString(String name, String value) { set(name, UdrType.STRING, value); }

    public void setInteger(String name, Integer value) { set(name, UdrType.INTEGER, value); }

    public void setBoolean(String name, Boolean value) { set(name, UdrType.BOOLEAN, value); }

    public void setBigDecimal(String name, BigDecimal value) { set(name, UdrType.BIGDECIMAL, value); }

    public void setDate(String name, Date value) { set(name, UdrType.DATE, value); }

    public void setTable(String name, UdrTable value) { set(name, UdrType.TABLE, value); }

    public void setStruct(String name, UdrStruct value) { set(name, UdrType.STRUCT, value); }

    public void setIdentifier(String name, UdrIdentifier value) { set(name, UdrType.IDENTIFIER, value); }

    public void setInt(String name, Integer value) { setInteger(name, value); }

    public void set(String name, Integer value) { setInteger(name, value); }

    public void setDecimal(String name, BigDecimal value) { setBigDecimal(name, value); }

    public void setList(String name, UdrStruct value) { setStruct(name, value); }

    public void putString(String name, String value) { setString(name, value); }

    public void putInt(String name, Integer value) { setInteger(name, value); }

    public void putInteger(String name, Integer value) { setInteger(name, value); }

    public void putBoolean(String name, Boolean value) { setBoolean(name, value); }

    public void putDecimal(String name, BigDecimal value) { setBigDecimal(name, value); }

    public void putBigDecimal(String name, BigDecimal value) { setBigDecimal(name, value); }

    public void putDouble(String name, double value) { setBigDecimal(name, BigDecimal.valueOf(value)); }

    public void putDate(String name, Date value) { setDate(name, value); }

    public void putCalendar(String name, Calendar value) { setDate(name, value == null ? null : value.getTime()); }

    public void putTable(String name, UdrTable value) { setTable(name, value); }

    public void putList(String name, UdrTable value) { setTable(name, value); }

    public void putStruct(String name, UdrStruct value) { setStruct(name, value); }

    public void put(String name, UdrStruct value) { setStruct(name, value); }

    public void putIdentifier(String name, UdrIdentifier value) { setIdentifier(name, value); }
}
