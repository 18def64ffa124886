/*
 * Builds and converts the model's records and tables. It infers a table's element type from the
 * first value and turns any UdrStruct into a DataRecordBuilder. It also makes deep copies of
 * records field by field. setField is the shared step that stores a value under a name according
 * to its UdrType tag, and both toBuilder and copyStruct use it. copyStruct calls itself on nested
 * structs, so a tree of records is copied from the top down.
 */
package udr.model;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;

import udr.model.UdrStruct.UdrField;
import udr.model.UdrStruct.UdrType;

public class UdrFactory {
    /**
     * Casts the value to the Java type that the tag names, so a value that does not match its tag
     * throws ClassCastException. A BYTEA tag falls to the default branch and the field is left
     * unset. The same builder is returned so that callers can reassign it inside a loop.
     */
    private static DataRecordBuilder setField(DataRecordBuilder builder, String str, Object obj, UdrType typ) {
        switch (typ) {
            case BIGDECIMAL:
                builder.setBigDecimal(str, (BigDecimal)obj);
                break;
            case BOOLEAN:
                builder.setBoolean(str, (Boolean)obj);
                break;
            case DATE:
                builder.setDate(str, (Date)obj);
                break;
            case INTEGER:
                builder.setInteger(str, (Integer)obj);
                break;
            case STRING:
                builder.setString(str, (String)obj);
                break;
            case TABLE:
                builder.setTable(str, (UdrTable)obj);
                break;
            case STRUCT:
                builder.setStruct(str, (UdrStruct)obj);
                break;
            case IDENTIFIER:
                builder.setIdentifier(str, (UdrIdentifier)obj);
                break;
            default:
                break;
        }

        return builder;
    }

    /**
     * Only the first value decides the element type, and later values go to ListBuilder.add with
     * no check here. The order of the tests matters: a value that is both a UdrStruct and a
     * UdrTable becomes STRUCT, and any Date subclass becomes DATE. For example, tableOf("a", "b")
     * yields a STRING table holding two values.
     */
    public static UdrTable tableOf(Object... values) throws DataException {
        if (values.length == 0) {
            // With no values there is nothing to infer the type from, so an empty STRUCT table is
            // returned.
            return new ListBuilder(UdrType.STRUCT);
        } else {
            UdrType typ;

            if (values[0] instanceof Date) {
                typ = UdrType.DATE;
            } else if (values[0] instanceof BigDecimal) {
                typ = UdrType.BIGDECIMAL;
            } else if (values[0] instanceof Boolean) {
                typ = UdrType.BOOLEAN;
            } else if (values[0] instanceof Integer) {
                typ = UdrType.INTEGER;
            } else if (values[0] instanceof String) {
                typ = UdrType.STRING;
            } else if (values[0] instanceof UdrStruct) {
                typ = UdrType.STRUCT;
            } else if (values[0] instanceof UdrTable) {
                typ = UdrType.TABLE;
            } else if (values[0] instanceof UdrIdentifier) {
                typ = UdrType.IDENTIFIER;
            } else {
                throw new DataException("Nieobsługiwany typ elementu tablicy : " + values[0].getClass().toString());
            }

            ListBuilder builder = new ListBuilder(typ);
            for (Object val : values) {
                builder.add(val);
            }

            return builder;
        }
    }

    /**
     * A DataRecordBuilder comes back as the same object, not a copy, so changes to the result also
     * reach the argument. Any other struct has its fields passed to a new builder through
     * setField, and the values themselves are not copied here.
     */
    public static DataRecordBuilder toBuilder(UdrStruct rekord) {
        DataRecordBuilder builder;
        if(rekord instanceof DataRecordBuilder) {
            return (DataRecordBuilder)rekord;
        } else {
            builder = new DataRecordBuilder();
            Iterator<UdrField> itPol = rekord.asIterator();

            while (itPol.hasNext()) {
                UdrField pole = itPol.next();
                builder = UdrFactory.setField(builder, pole.getName(), pole.getValue(), pole.getType());
            }

            return builder;
        }
    }

    /**
     * An empty collection gives the empty STRUCT table from tableOf.
     */
    public static UdrTable tableFromCollection(Collection<?> coll) throws DataException {
        return tableOf(coll.toArray(new Object[coll.size()]));
    }

    public static UdrField createField(String nazwa, UdrType typ, Object value) throws DataException {
        return new FieldImpl(nazwa, typ, value);
    }

    public static UdrIdentifier createIdentifier() {
        return new IdentifierImpl();
    }

    /**
     * Scalar and nested struct values are rebuilt as new instances, and the result is a
     * DataRecordBuilder. A BYTEA field, or any tag outside the listed cases, throws DataException
     * here, whereas setField skips it.
     */
    public static UdrStruct copyStruct(UdrStruct struct) throws DataException {
        UdrIdentifier identifier;
        DataRecordBuilder builder = new DataRecordBuilder();
        Iterator<UdrField> itPol = struct.asIterator();

        while(itPol.hasNext()) {
            UdrField pole = itPol.next();
            Object skopiowaneObject = null;
            switch(pole.getType()) {
                case BIGDECIMAL:
                    if(pole.getValue() != null) {
                        BigDecimal oryginalny = (BigDecimal)pole.getValue();
                        // Rebuilding from the unscaled value and the scale keeps the scale: 12.50
                        // is unscaled 1250 with scale 2, so it copies back as 12.50 and not 12.5.
                        skopiowaneObject = new BigDecimal(oryginalny.unscaledValue(),
                                            oryginalny.scale());
                    }
                    break;
                case BOOLEAN:
                    if(pole.getValue() == null) {
                        skopiowaneObject = null;
                    } else {
                        Boolean wartosc = (Boolean)pole.getValue();
                        skopiowaneObject = new Boolean(wartosc.booleanValue());
                    }
                    break;
                case STRING:
                    if(pole.getValue() == null) {
                        skopiowaneObject = null;
                    } else {
                        skopiowaneObject = new String((String)pole.getValue());
                    }
                    break;
                case DATE:
                    if(pole.getValue() == null) {
                        skopiowaneObject = null;
                    } else {
                        Date data = (Date)pole.getValue();
                        skopiowaneObject = new Date(data.getTime());
                    }
                    break;
                case INTEGER:
                    if(pole.getValue() == null) {
                        skopiowaneObject = null;
                    } else {
                        Integer wartosc = (Integer)pole.getValue();
                        skopiowaneObject = new Integer(wartosc.intValue());
                    }
                    break;
                case STRUCT:
                    // Calls itself, so nested structs are copied at every depth.
                    UdrStruct subStruktura = (UdrStruct)pole.getValue();
                    skopiowaneObject = UdrFactory.copyStruct(subStruktura);
                    break;
                case TABLE:
                    // The table is handed to TableWrapper rather than copied element by element
                    // here.
                    skopiowaneObject = new TableWrapper((UdrTable)pole.getValue());
                    break;
                case IDENTIFIER:
                    // A null identifier is replaced by a freshly created one, so the copy holds a
                    // non-null identifier where the source held null.
                    if(pole.getValue() == null) {
                        skopiowaneObject = createIdentifier();
                    } else {
                        identifier = (UdrIdentifier)pole.getValue();
                        skopiowaneObject = identifier.copy();
                    }
                    break;
                default:
                    throw new DataException("Nierozpoznany typ pola");
            }

            builder = UdrFactory.setField(builder, pole.getName(), skopiowaneObject, pole.getType());
        }

        return builder;
    }

    /**
     * BigDecimal, BigInteger and Long are narrowed with intValue, which drops any fraction and
     * keeps only the low 32 bits. So 7.9 gives 7, and a Long of 4294967297 gives 1. Anything else
     * is cast directly: an Integer or null passes through, and other types throw
     * ClassCastException.
     */
    public static Integer toInteger(Object obj) {
        if(obj instanceof BigDecimal) {
            return new Integer(((BigDecimal)obj).intValue());
        } else if(obj instanceof BigInteger) {
            return new Integer(((BigInteger)obj).intValue());
        } else if(obj instanceof Long) {
            return new Integer(((Long)obj).intValue());
        } else {
            return (Integer)obj;
        }
    }

    public static ResultCursor createCursor(ArrayList<UdrStruct> dane) {
        return new ListTable(dane);
    }
}
