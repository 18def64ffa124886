/*
 * Reads one field from a UdrStruct defensively and never throws. getField returns null when the
 * field is absent, holds null or holds a value of a different Java type than requested. It also
 * returns null when any error occurs, printing that error to standard error. getStringOrDefault
 * and getString build on it to supply a fallback in place of that null.
 */
package udr.model;

import java.math.BigDecimal;
import java.util.Date;

import app.datetime.DateUtils;
import app.decimal.Decimals;

public class UdrGetter {
    private static UdrIdentifier EMPTY_IDENTIFIER = new IdentifierImpl();

    public static Object getField(UdrStruct struct, String name, UdrStruct.UdrType typ) {
        try {
            // A present field holding null returns early, before any typed getter is called. An
            // absent field goes on to the switch, where each case checks containsField again and
            // returns null.
            if(struct.containsField(name)) {
                Object testNull = struct.getValue(name);
                if(testNull == null) {
                    return null;
                }
            }

            switch(typ) {
                case BIGDECIMAL:
                    // The instanceof checks turn a tag mismatch into null instead of a
                    // ClassCastException from the typed getter.
                    if(struct.containsField(name) && struct.getValue(name) instanceof BigDecimal) {
                        // Decimal and date values pass through Decimals.ofBigDecimal and
                        // DateUtils.fromJavaDate, so callers receive those helpers' result types
                        // rather than BigDecimal or Date.
                        return Decimals.ofBigDecimal(struct.getBigDecimal(name));
                    } else {
                        return null;
                    }
                case BOOLEAN:
                    if(struct.containsField(name) && struct.getValue(name) instanceof Boolean) {
                        return struct.getBoolean(name);
                    } else {
                        return null;
                    }
                case DATE:
                    if(struct.containsField(name) && struct.getValue(name) instanceof Date) {
                        return DateUtils.fromJavaDate(struct.getDate(name));
                    } else {
                        return null;
                    }
                case IDENTIFIER:
                    if(struct.containsField(name) && struct.getValue(name) instanceof UdrIdentifier) {
                        return struct.getIdentifier(name);
                    } else {
                        return null;
                    }
                case INTEGER:
                    if(struct.containsField(name) && struct.getValue(name) instanceof Integer) {
                        return struct.getInteger(name);
                    } else {
                        return null;
                    }
                case STRING:
                    if(struct.containsField(name) && struct.getValue(name) instanceof String) {
                        return struct.getString(name);
                    } else {
                        return null;
                    }
                case STRUCT:
                    if(struct.containsField(name) && struct.getValue(name) instanceof UdrStruct) {
                        return struct.getStruct(name);
                    } else {
                        return null;
                    }
                case TABLE:
                    if(struct.containsField(name) && struct.getValue(name) instanceof UdrTable) {
                        return struct.getTable(name);
                    } else {
                        return null;
                    }
                default:
                    // BYTEA has no case here, so it ends up in this branch and yields null.
                    System.err.println("Nieobsługiwany typ pola: " + typ.name());
                    return null;
            }
        } catch(DataException err) {
            System.err.println("Nieoczekiwany błąd w UdrGetter.getField: " + err.getMessage());
            err.printStackTrace(System.err);
            return null;
        } catch(Throwable err) {
            System.err.println("Nieoczekiwany błąd w UdrGetter.getField: " + err.getMessage());
            err.printStackTrace(System.err);
            return null;
        }
    }

    public static String getString(UdrStruct struct, String name) {
        return getStringOrDefault(struct, name, "");
    }

    /**
     * The default is returned alike for a missing field, a null value and a non-string value;
     * getString passes "" as the default.
     */
    public static String getStringOrDefault(UdrStruct struct, String name, String defaultValue) {
        String value = (String)getField(struct, name, UdrStruct.UdrType.STRING);
        if(value == null)
        {
            return defaultValue;
        }
        else
        {
            return value;
        }
    }
}
