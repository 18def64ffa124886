// Stand-in support code: reads and writes the UDR-JSON encoding the app's back-office and kitchen servers use.
package stubs;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * UDR-JSON as udr.model.UdrJson writes it: a struct is an object whose keys are
 * [N]&lt;type&gt;[&lt;element type&gt;]_&lt;Name&gt; (D decimal, B boolean, T date, I integer, X string,
 * A table, S struct, E identifier; N marks a null, written as ""). Scalars are strings, dates
 * yyyyMMddHHmmssSSS, a table is an array of one-key objects with an empty name ({"S_": {...}}).
 * Names are matched without regard to case, as the app's readers do.
 */
public final class Udr {
    public static final String DATE_FORMAT = "yyyyMMddHHmmssSSS";

    private Udr() {
    }

    public static String formatDate(Date date) {
        return new SimpleDateFormat(DATE_FORMAT).format(date);
    }

    /** Null for a missing or unreadable value. */
    public static Date parseDate(String value) {
        if (value == null || value.isEmpty())
            return null;
        try {
            SimpleDateFormat f = new SimpleDateFormat(DATE_FORMAT);
            f.setLenient(false);
            return f.parse(value);
        } catch (ParseException e) {
            return null;
        }
    }

    /** The field name of a key: everything after the first "_". */
    public static String nameOf(String key) {
        int sep = key.indexOf('_');
        return sep < 0 ? null : key.substring(sep + 1);
    }

    public static boolean isNullKey(String key) {
        return key.startsWith("N");
    }

    /** The key holding the named field, or null. */
    public static String keyOf(Map<String, Object> struct, String name) {
        for (String key : struct.keySet()) {
            String n = nameOf(key);
            if (n != null && n.equalsIgnoreCase(name))
                return key;
        }
        return null;
    }

    /** The raw JSON value of a field; null when missing or marked null. */
    public static Object value(Map<String, Object> struct, String name) {
        String key = keyOf(struct, name);
        if (key == null || isNullKey(key))
            return null;
        return struct.get(key);
    }

    public static String string(Map<String, Object> struct, String name) {
        Object v = value(struct, name);
        return v == null ? null : v.toString();
    }

    public static Integer integer(Map<String, Object> struct, String name) {
        String v = string(struct, name);
        try {
            return v == null || v.isEmpty() ? null : Integer.valueOf(v.trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    public static Boolean bool(Map<String, Object> struct, String name) {
        String v = string(struct, name);
        return v == null ? null : Boolean.valueOf(v.equalsIgnoreCase("true"));
    }

    public static Date date(Map<String, Object> struct, String name) {
        return parseDate(string(struct, name));
    }

    @SuppressWarnings("unchecked")
    public static Map<String, Object> struct(Map<String, Object> struct, String name) {
        Object v = value(struct, name);
        return v instanceof Map ? (Map<String, Object>) v : null;
    }

    /** The rows of a table of structs, unwrapped from their one-key objects. */
    @SuppressWarnings("unchecked")
    public static List<Map<String, Object>> structs(Map<String, Object> struct, String name) {
        List<Map<String, Object>> rows = new ArrayList<>();
        Object v = value(struct, name);
        if (v instanceof List) {
            for (Object row : (List<Object>) v) {
                if (row instanceof Map) {
                    for (Object inner : ((Map<String, Object>) row).values())
                        if (inner instanceof Map)
                            rows.add((Map<String, Object>) inner);
                }
            }
        }
        return rows;
    }

    /** Wraps structs as a UDR table value: [{"S_": {...}}, ...]. */
    public static List<Object> table(List<?> structs) {
        List<Object> rows = new ArrayList<>();
        for (Object s : structs) {
            Map<String, Object> row = new LinkedHashMap<>();
            row.put("S_", s);
            rows.add(row);
        }
        return rows;
    }
}
