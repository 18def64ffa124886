/*
 * Reads UDR records, fields and tables from an Android JsonReader stream, where each JSON member
 * name carries a type prefix before its first underscore. readField splits a name into prefix and
 * field name, strips an optional leading "N" null marker, picks the type from the next prefix
 * character and converts the value. STRUCT and TABLE values recurse through readStruct and
 * readTable, which call readField and readTableRow in turn. beginTable and readTableRow let a
 * caller stream a table row by row instead of building it whole, and readDate and readInteger wrap
 * readField for single typed values.
 */
package pl.com.galnolix.android.androbonownik.jsonutil;

import android.util.JsonReader;
import android.util.JsonToken;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.Date;

import udr.model.DataException;
import udr.model.DataRecordBuilder;
import udr.model.ListBuilder;
import udr.model.UdrFactory;
import udr.model.UdrJson;
import udr.model.UdrStruct;
import udr.model.UdrTable;
import app.datetime.CalendarDate;
import app.datetime.DateUtils;
import app.xmlio.ChannelCallback;
import app.xmlio.XmlConverters;

/**
 * Narzędzia do parsowania obiektow JSON z czytnika {@link android.util.JsonReader}.
 */
public class UdrJsonReader {
    /**
     * Opens a table for row-by-row reading: it returns the element type with the reader inside the
     * array, so the caller loops readTableRow while hasNext and then calls endArray itself. For an
     * "N"-prefixed name the value is skipped and null is returned with no array opened, so the
     * caller must not call endArray in that case.
     */
    public static UdrStruct.UdrType beginTable(String fieldName, JsonReader reader) throws IOException, DataException {

        if (isNullField(fieldName)) {
            reader.skipValue();
            return null;
        }

        final UdrStruct.UdrType tableType = getFieldType(fieldName);
        if (tableType != UdrStruct.UdrType.TABLE)
            throw new DataException("Pole nie jest tabela UDR: " + fieldName);

        // getTableType needs the prefix, after any null marker, to start with "A" and to have an
        // element code after it; for example, "Ab_rows" gives element code "b".
        final UdrStruct.UdrType elementType = getTableType(fieldName);

        reader.beginArray();

        return elementType;
    }

    /**
     * Each row is a JSON object with exactly one member, and that member's type must equal
     * elementType; its value is returned. An empty object, or one with two members, fails only
     * after the whole object is read, because the count is checked after endObject.
     */
    public static Object readTableRow(final JsonReader reader, final UdrStruct.UdrType elementType) throws IOException, DataException {

        reader.beginObject();

        int counter = 0;
        Object result = null;
        while (reader.hasNext()) {
            final String fieldName = reader.nextName();
            final UdrStruct.UdrField field = readField(fieldName, reader);
            if (field.getType() != elementType)
                throw new DataException("Nieprawidlowy typ elementu tabeli UDR: " + fieldName);

            result = field.getValue();
            counter += 1;
        }

        reader.endObject();

        if (counter != 1)
            throw new DataException("Nieprawidlowa liczba pol w elemencie tabeli UDR: " + counter);

        return result;
    }

    /**
     * Any failure, including IOException and number parsing errors, is rethrown as DataException
     * with the original message and cause. The field name is everything after the first
     * underscore, so "Nb_my_name" gives prefix "Nb" and name "my_name".
     */
    public static UdrStruct.UdrField readField(String name, JsonReader reader) throws DataException {
        UdrStruct.UdrType type;
        String fieldName;
        Object value = null;

        try {
            final ChannelCallback callback = XmlConverters.createDefault();

            final boolean isNullField = isNullField(name);

            fieldName = getFieldName(name);

            // Pelen prefix pola, zawiera znacznik nullowosci i typ tabeli
            String fullPrefix = getFieldPrefix(name);
            // Once the null marker is removed, the type code is first and any table element code
            // follows it.
            if (isNullField)
                fullPrefix = fullPrefix.substring(1);

            // Wyodebranie typu
            final String typeChar = fullPrefix.substring(0, 1);
            type = UdrJson.typeFromCode(typeChar);

            // Null
            if (isNullField) {
                // An "N"-prefixed field is null whatever JSON value it holds; the value is still
                // consumed so the reader stays in step.
                reader.skipValue();
                return UdrFactory.createField(fieldName, type, null);
            }

            if (reader.peek() == JsonToken.NULL) {
                reader.nextNull();
                return UdrFactory.createField(fieldName, type, null);
            }

            switch (type) {
                case BOOLEAN:
                    // Accepts a JSON boolean or a string; any string other than "true" in any
                    // letter case, such as "yes", gives false.
                    if (reader.peek() == JsonToken.BOOLEAN)
                        value = reader.nextBoolean();
                    else {
                        String sval = reader.nextString();
                        value = sval.equalsIgnoreCase("true");
                    }
                    break;
                case STRING:
                    value = reader.nextString();
                    break;
                case INTEGER:
                    // nextString also returns a JSON number as its text, so integers may arrive
                    // quoted or unquoted; text beyond int range throws and is wrapped as
                    // DataException.
                    value = Integer.parseInt(reader.nextString());
                    break;
                case DATE:
                    value = DateUtils.parse(reader.nextString()).getDate();
                    break;
                case IDENTIFIER:
                    value = callback.resolveIdentifier(reader.nextString());
                    break;
                case BIGDECIMAL:
                    // Built from the text so every decimal digit is kept exactly.
                    value = new BigDecimal(reader.nextString());
                    break;
                case TABLE:
                    final String elementTypeChar = fullPrefix.substring(1);
                    final UdrStruct.UdrType elementType = UdrJson.typeFromCode(elementTypeChar);
                    value = readTable(reader, elementType);
                    break;
                case STRUCT:
                    value = readStruct(reader);
                    break;
                default:
                    break;

            }

            return UdrFactory.createField(fieldName, type, value);
        } catch (Throwable ex) {
            throw new DataException(ex.getMessage(), ex);
        }
    }

    /**
     * Reads a JSON object whose members are each decoded by readField and added in stream order.
     */
    public static UdrStruct readStruct(JsonReader reader) throws IOException, DataException {

        final DataRecordBuilder result = new DataRecordBuilder();

        reader.beginObject();
        while (reader.hasNext())
            result.addField(readField(reader.nextName(), reader));
        reader.endObject();

        return result;
    }

    private static UdrTable readTable(JsonReader reader, UdrStruct.UdrType elementType) throws IOException, DataException {

        final ListBuilder result = new ListBuilder(elementType);

        reader.beginArray();
        while (reader.hasNext())
            result.addElement(readTableRow(reader, elementType));
        reader.endArray();

        return result;
    }

    /**
     * Throws when the name has no underscore; an empty part after the underscore is allowed.
     */
    public static String getFieldName(String name) throws DataException {
        final int sep = name.indexOf("_");
        if (sep < 0)
            throw new DataException("Nieprawidlowa nazwa pola JSON UDR: " + name);

        return name.substring(sep + 1);
    }

    public static UdrStruct.UdrType getFieldType(String fieldName) throws DataException {
        final String fullPrefix = getFieldPrefix(fieldName);
        // Skips a leading "N" null marker, so "NAb_rows" and "Ab_rows" both give code "A".
        final char c = fullPrefix.startsWith("N") ? fullPrefix.charAt(1) : fullPrefix.charAt(0);
        return UdrJson.typeFromCode(String.valueOf(c));
    }

    private static String getFieldPrefix(String name) throws DataException {
        final int sep = name.indexOf("_");
        if (sep < 0)
            throw new DataException("Nieprawidlowa nazwa pola JSON UDR: " + name);

        return name.substring(0, sep);
    }

    public static UdrStruct.UdrType getTableType(String fieldName) throws DataException {

        String fullPrefix = getFieldPrefix(fieldName);

        // Pominiecie znacznika pola null
        if (fullPrefix.startsWith("N"))
            fullPrefix = fullPrefix.substring(1);

        if (!fullPrefix.startsWith("A") || fullPrefix.length() < 2)
            throw new DataException("Pole nie jest tabela UDR: " + fieldName);

        final String typeChar = fullPrefix.substring(1);
        return UdrJson.typeFromCode(typeChar);
    }

    /**
     * Compares the part after the first underscore without regard to letter case; any error, such
     * as a missing underscore, gives false instead of an exception.
     */
    public static boolean isFieldNamed(String fieldName, String expectedName) {
        try {
            final String currentName = getFieldName(fieldName);
            return currentName.equalsIgnoreCase(expectedName);
        } catch (Throwable ex) {
            return false;
        }
    }

    private static boolean isNullField(String fieldName) throws DataException {

        final String fullPrefix = getFieldPrefix(fieldName);

        return fullPrefix.startsWith("N");
    }

    public static CalendarDate readDate(String name, JsonReader reader) throws DataException {

        final UdrStruct.UdrField field = readField(name, reader);

        // The value must be a Date, which a DATE-prefixed name produces.
        return field.getValue() == null ? null : DateUtils.fromDate((Date) field.getValue());
    }

    public static Integer readInteger(String name, JsonReader reader) throws DataException {

        final UdrStruct.UdrField field = readField(name, reader);

        // Any Number is accepted, so a BIGDECIMAL field "12.7" is truncated by intValue to 12.
        return field.getValue() == null ? null : ((Number) field.getValue()).intValue();
    }
}
