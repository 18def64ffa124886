/*
 * A named-field record: each field has a name, a UdrType tag and a value that may be null. Fields
 * are read through a typed getter, or generically through getValue and asIterator. The default
 * methods are aliases over containsField, isNull and the typed getters.
 */
package udr.model;

import java.math.BigDecimal;
import java.util.Date;
import java.util.Iterator;

public interface UdrStruct
{
    /**
     * BYTEA is a tag that UdrFactory.copyStruct rejects and that setField leaves unset.
     */
    enum UdrType { IDENTIFIER, DATE, BIGDECIMAL, BOOLEAN, INTEGER, STRING,
                   STRUCT, TABLE, BYTEA };

    Object getValue(String nazwa) throws DataException;

    UdrStruct getStruct(String nazwa);      // struktura
    UdrTable getTable(String nazwa) throws DataException;           // tablica
    BigDecimal getBigDecimal(String nazwa) throws DataException;         // decimal
    Date getDate(String nazwa) throws DataException;               // date
    Boolean getBoolean(String nazwa) throws DataException;            // boolean
    String getString(String nazwa);                 // string
    Integer getInteger(String nazwa);                // integer
    UdrIdentifier getIdentifier(String nazwa) throws DataException;      // identifier

    UdrType getFieldType(String nazwa) throws DataException;
    boolean isNull(String pole);
    boolean containsField(String pole);         // rozroznia NULL od braku pola

    Iterator<UdrField> asIterator();

    default boolean has(String pole) { return containsField(pole); }
    default boolean hasField(String pole) { return containsField(pole); }
    default boolean hasKey(String pole) { return containsField(pole); }
    default boolean containsKey(String pole) { return containsField(pole); }
    default boolean contains(String pole) { return containsField(pole); }
    /**
     * True only when the field exists and is not null, so a present null field gives false here
     * but true from has.
     */
    default boolean hasValue(String pole) { return containsField(pole) && !isNull(pole); }
    default Integer getInt(String nazwa) { return getInteger(nazwa); }
    default BigDecimal getDecimal(String nazwa) throws DataException { return getBigDecimal(nazwa); }
    /**
     * Delegates to getStruct, so it returns a struct.
     */
    default UdrStruct getList(String nazwa) { return getStruct(nazwa); }
    default UdrType getType(String nazwa) throws DataException { return getFieldType(nazwa); }

    /**
     * One name, type and value triple, as yielded by asIterator.
     */
    public static interface UdrField
    {
        public UdrType getType();
        public String getName();
        public Object getValue();
    }
}
