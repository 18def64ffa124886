/*
 * Converts records to JSON and back by encoding each field's type in its JSON key, so a record can
 * be rebuilt without a schema. A key has an optional N for null, a type letter from typeCode, for
 * tables the element's type letter, then an underscore and the field name. For example, a
 * BigDecimal field amount of 12.5 is written as "D_amount": "12.5". toJson and toJsonArray write
 * through putField, while toStruct and toTable read through parseField, and these call each other
 * for nested structs and tables. Scalars are written as strings, and the reader accepts either
 * those strings or values that already have the right type.
 */
package udr.model;

import java.math.BigDecimal;
import java.util.Date;
import java.util.Iterator;

import app.datetime.DateUtils;
import app.xmlio.ChannelCallback;
import app.xmlio.XmlConverters;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import udr.model.UdrStruct.UdrField;
import udr.model.UdrStruct.UdrType;

public class UdrJson {
    /**
     * Splits the key at its first underscore, so a field name may contain underscores but the
     * prefix may not. A key with no underscore makes substring throw, which surfaces as
     * DataException. For example, "NAI_ids" gives the name ids, sets the null flag, and yields
     * prefix AI, type TABLE and element code I.
     */
    private static UdrField parseField(String nazwaIInfo, Object objectJSON) throws DataException {
        try {
            ChannelCallback callback = XmlConverters.createDefault();

            UdrType typPola = null;
            Object nowyObject = null;
            int poz = nazwaIInfo.indexOf("_");                   // nazwa będzie całość po "_"
            String nazwa = nazwaIInfo.substring(poz+1);
            String infoCalosc = nazwaIInfo.substring(0, poz);
            // No type letter is N, so a leading N can only be the null marker.
            boolean isNullField = nazwaIInfo.startsWith("N");   // jeśli puste to przedrostek zaczyna się od N
            if(isNullField)
                infoCalosc = infoCalosc.substring(1);

            String info = infoCalosc.substring(0,1);
            typPola = UdrJson.typeFromCode(info);                  // typ pola
            String typTablicy = infoCalosc.substring(1);        // tylko przy tablicy

            switch (typPola) {
                case BIGDECIMAL:
                    if(isNullField) {
                        nowyObject = null;
                    } else {
                        if(objectJSON instanceof BigDecimal) {
                            nowyObject = (BigDecimal)objectJSON;
                        } else {
                            // A string such as "1E+3", which BigDecimal.toString can produce, is
                            // parsed back to the same value.
                            nowyObject = new BigDecimal((String)objectJSON);
                        }
                    }
                    break;
                case STRING:
                    if(isNullField) {
                        nowyObject = null;
                    } else {
                        nowyObject = (String)objectJSON;
                    }
                    break;
                case BOOLEAN:
                    if(isNullField)
                        nowyObject = null;
                    else
                        if(objectJSON instanceof Boolean) {
                            nowyObject = (Boolean)objectJSON;
                        } else {
                            // Any string other than true, in any letter case, reads as FALSE, so
                            // "yes" or "1" become false.
                            String wartosc = (String)objectJSON;
                            if(wartosc.equalsIgnoreCase("true"))
                                nowyObject = Boolean.TRUE;
                            else
                                nowyObject = Boolean.FALSE;
                        }
                    break;
                case INTEGER:
                    if(isNullField)
                        nowyObject = null;
                    else
                        if(objectJSON instanceof Integer) {
                            nowyObject = (Integer) objectJSON;
                        } else {
                            String wartosc = (String)objectJSON;
                            // A non-numeric string throws NumberFormatException, which the outer
                            // catch rethrows as DataException.
                            nowyObject = Integer.valueOf(Integer.parseInt(wartosc));
                        }
                    break;
                case DATE:
                    if(isNullField)
                        nowyObject = null;
                    else
                        if(objectJSON instanceof Date) {
                            nowyObject = (Date) objectJSON;
                        } else {
                            String wartosc = (String)objectJSON;
                            // parseCompact is the reading counterpart of the formatCompact call in
                            // putField.
                            nowyObject = DateUtils.parseCompact(wartosc).getDate();
                        }
                    break;
                case STRUCT:
                    if(isNullField)
                        nowyObject = null;
                    else
                        if(objectJSON instanceof UdrStruct) {
                            nowyObject = (UdrStruct) objectJSON;
                        } else {
                            nowyObject = toStruct((JSONObject)objectJSON);
                        }
                    break;
                case TABLE:
                    if(isNullField)
                        nowyObject = null;
                    else {
                        // The element code is looked up only for a non-null table, because
                        // putField appends it only when the table is present.
                        UdrType typElementuTablicy = UdrJson.typeFromCode(typTablicy);
                        if(objectJSON instanceof UdrTable) {
                            nowyObject = (UdrTable) objectJSON;
                        } else {
                            nowyObject = toTable((JSONArray)objectJSON, typElementuTablicy);
                        }
                    }
                    break;
                case IDENTIFIER:
                    if(isNullField) {
                        nowyObject = null;
                    } else {
                        // A string is passed to the default callback's resolveIdentifier, the
                        // reading counterpart of formatIdentifier in putField.
                        if(objectJSON instanceof UdrIdentifier)
                            nowyObject = (UdrIdentifier) objectJSON;
                        else
                            nowyObject = callback.resolveIdentifier((String)objectJSON);
                    }
                    break;

            }
            // There is no default case, because typeFromCode never returns BYTEA, the only type
            // without a case here.
            return UdrFactory.createField(nazwa, typPola, nowyObject);
        } catch (Throwable err) {
            throw new DataException(err.getMessage(), err);
        }
    }

    /**
     * Each key becomes one field through parseField, added in the order the JSONObject's key
     * iterator yields them. Nested objects and arrays are converted recursively.
     */
    public static UdrStruct toStruct(JSONObject object) throws DataException, JSONException
    {
        DataRecordBuilder record = new DataRecordBuilder();
        Iterator<String> iterator = object.keys();
        while( iterator.hasNext())
        {
            Object element = iterator.next();
            if (element instanceof String)
            {
                String key = (String)element;
                UdrField field = parseField(key, object.get(key));
                record.addField(field);
            }
        }
        return record;
    }

    /**
     * Reads arrays written by toJsonArray, where each element is a one-key object whose key
     * carries its own type code and an empty name, such as {"I_": "5"}. Elements with any other
     * number of keys are skipped. Only the parsed value is added, to a table of the type the
     * caller gives.
     */
    public static UdrTable toTable(JSONArray tablica, UdrType typ) throws DataException, JSONException
    {
        ListBuilder builder = new ListBuilder(typ);

        for(int i=0; i<tablica.length(); i++) {
            try {
                JSONObject obj = (JSONObject)tablica.get(i);
                JSONArray nazwa = obj.names();
                if(nazwa.length() == 1) {
                    UdrField pole = parseField(nazwa.getString(0), obj.get(nazwa.getString(0)));
                    builder.add(pole.getValue());
                }
            } catch(DataException err) {
                throw new DataException("Blad podczas konwersji UdrTable na JSONArray", err);
            }
        }

        return builder;
    }

    /**
     * Writes one field as a typed key and a converted value. Booleans become "true" or "false" and
     * dates the compact date text, while numbers and strings use toString. Structs become a
     * JSONObject and tables a JSONArray.
     */
    private static void putField(JSONObject jsonObject, String nazwaPola, UdrType typ, Object object) throws DataException {
        ChannelCallback callback = XmlConverters.createDefault();

        Object nowyObject = null;
        String nazwaPol = UdrJson.typeCode(typ);
        boolean isNullField = object == null;     // pole puste
        try {
            switch(typ) {
                case BIGDECIMAL:
                    nowyObject = object == null ? object : object.toString();
                    break;
                case BOOLEAN:
                    if(object == null)
                        nowyObject = object;
                    else
                        nowyObject = ((Boolean)object).booleanValue() ? "true" : "false";
                    break;
                case DATE:
                    if(object == null)
                        nowyObject = object;
                    else
                        nowyObject = DateUtils.fromMillis(((Date)object).getTime()).formatCompact();
                    break;
                case STRING:
                    nowyObject = object == null ? object : object.toString();
                    break;
                case INTEGER:
                    nowyObject = object == null ? object : object.toString();
                    break;
                case TABLE:
                    if(object == null) {
                        nowyObject = object;
                    } else {
                        UdrTable tb = (UdrTable)object;
                        nowyObject = UdrJson.toJsonArray((UdrTable)object);
                        // The element's type letter follows the table letter, so an integer table
                        // named ids gets the key "AI_ids".
                        nazwaPol += UdrJson.typeCode(tb.getValuesType());
                    }
                    break;
                case STRUCT:
                    nowyObject = object == null ? object : toJson((UdrStruct)object);
                    break;
                case IDENTIFIER:
                    if(object == null) {
                        nowyObject = object;
                    } else {
                        UdrIdentifier identifier = (UdrIdentifier)object;
                        nowyObject = callback.formatIdentifier(identifier);
                    }
                    break;
                default:
                    // Types that typeCode does not map, such as BYTEA, get an empty code and a
                    // toString value.
                    nowyObject = object == null ? object : object.toString();
                    break;
            }

            String uwaga = "";         // uwaga o polu pustym
            // A null is stored as "" under an N-prefixed key, so the field keeps both its key and
            // its type; for example, a null string named note becomes "NX_note": "".
            if(isNullField) {
                uwaga = "N";
                nowyObject = "";
            }

            nazwaPol = uwaga + nazwaPol + "_" + nazwaPola;
            jsonObject.put(nazwaPol, nowyObject);
        } catch (Throwable err) {
            String info = "Blad podczas przetwarzania na JSON, nazwa: " + nazwaPola +
                        ", wartosc: " + object;
            throw new DataException(info, err);
        }
    }


    /**
     * Fields are written in the order the struct's iterator yields them. Each field's error is
     * wrapped once more, so the cause chain names both the record step and the field.
     */
    public static JSONObject toJson(UdrStruct struct) throws DataException {
        JSONObject obiektJSON = new JSONObject();
        Iterator<UdrField> iterator = struct.asIterator();

        while(iterator.hasNext()) {
            UdrField pole = iterator.next();
            UdrType typPola = pole.getType();
            Object object = pole.getValue();
            String nazwaPola = pole.getName();
            try {
                UdrJson.putField(obiektJSON, nazwaPola, typPola, object);
            } catch(DataException err) {
                throw new DataException("Blad podczas konwersji UdrStruct na JSONObject", err);
            }
        }

        return obiektJSON;
    }

    /**
     * Each element becomes its own one-key object with an empty name, put at the same index. So a
     * table holding the integers 5 and 7 becomes [{"I_":"5"},{"I_":"7"}].
     */
    private static JSONArray toJsonArray(UdrTable tablica) throws DataException, JSONException {
        JSONArray jsonArray = new JSONArray();

        for(int i=0; i < tablica.getCount(); i++) {
            JSONObject jsonObject = new JSONObject();

            try {
                Object o = tablica.get(i);
                UdrJson.putField(jsonObject, "", tablica.getValuesType(), o);
            } catch(DataException err) {
                throw new DataException("Blad podczas konwersji UdrTable na JSONArray", err);
            }

            jsonArray.put(i, jsonObject);
        }

        return jsonArray;
    }

    /**
     * The inverse of typeCode, and case-insensitive, so "d" also means BIGDECIMAL. Any other text,
     * including an empty or two-letter code, throws DataException.
     */
    public static UdrType typeFromCode(String typ) throws DataException {
        UdrType typPola = UdrType.BIGDECIMAL;
        if(typ.equalsIgnoreCase("D"))
            typPola = UdrType.BIGDECIMAL;
        else if(typ.equalsIgnoreCase("B"))
            typPola = UdrType.BOOLEAN;
        else if(typ.equalsIgnoreCase("T"))
            typPola = UdrType.DATE;
        else if(typ.equalsIgnoreCase("I"))
            typPola = UdrType.INTEGER;
        else if(typ.equalsIgnoreCase("X"))
            typPola = UdrType.STRING;
        else if(typ.equalsIgnoreCase("A"))
            typPola = UdrType.TABLE;
        else if(typ.equalsIgnoreCase("S"))
            typPola = UdrType.STRUCT;
        else if(typ.equalsIgnoreCase("E"))
            typPola = UdrType.IDENTIFIER;
        else
            throw new DataException("Nieprawidlowy kod typu pola: " + typ);
        return typPola;
    }

    /**
     * Gives the single letter used in JSON keys; BYTEA and any unlisted type give "".
     */
    private static String typeCode(UdrType typ) {
        switch (typ) {
            case BIGDECIMAL: return "D";
            case BOOLEAN: return "B";
            case DATE: return "T";
            case INTEGER: return "I";
            case STRING: return "X";
            case TABLE: return "A";
            case STRUCT:   return "S";
            case IDENTIFIER:   return "E";
            default: return "";
        }
    }
}
