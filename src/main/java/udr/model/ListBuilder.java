package udr.model;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;

import udr.model.UdrStruct.UdrType;

/**
 * Growable table. Every element must be null or of the Java class for the element type given to
 * the constructor.
 */
public class ListBuilder implements UdrTable {
    private final UdrType valuesType;
    private final ArrayList<Object> values = new ArrayList<Object>();

    public ListBuilder(UdrType valuesType) {
        this.valuesType = valuesType;
    }

    public void add(Object value) throws DataException {
        if (value != null && !valueClass(valuesType).isInstance(value)) {
            throw new DataException("Element typu " + value.getClass().getName()
                    + " nie pasuje do tablicy typu " + valuesType);
        }
        values.add(value);
    }

    public void addElement(Object value) throws DataException {
        add(value);
    }

    @Override
    public int getCount() {
        return values.size();
    }

    @Override
    public Object get(int index) {
        return values.get(index);
    }

    @Override
    public UdrType getValuesType() {
        return valuesType;
    }

    private static Class<?> valueClass(UdrType type) {
        switch (type) {
            case IDENTIFIER: return UdrIdentifier.class;
            case DATE: return Date.class;
            case BIGDECIMAL: return BigDecimal.class;
            case BOOLEAN: return Boolean.class;
            case INTEGER: return Integer.class;
            case STRING: return String.class;
            case STRUCT: return UdrStruct.class;
            case TABLE: return UdrTable.class;
            default: return byte[].class;
        }
    }
}
