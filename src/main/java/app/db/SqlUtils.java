/*
 * Runs SQL against SQLite using named ":name" placeholders filled from a list of NamedValue
 * parameters. matchParams finds the parameter for each colon in text order, and rewriteNamed turns
 * the names into "?". resolveArgs renders each value as text, and resolveBindArgs turns that into
 * bind arguments, with null parameters mapped to Java null. Timestamps are written as UTC text and
 * read back as local time, and GETDATE() becomes an SQLite strftime call. executeScript runs a
 * text stream in batches separated by "go" lines. Failures surface as DbException with localized
 * messages.
 */
package app.db;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteCursorDriver;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQuery;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.TimeZone;

import app.datetime.CalendarDate;
import app.datetime.DateException;
import app.datetime.DateUtils;
import app.decimal.Decimal;
import app.decimal.Decimals;
import app.dialog.BaseApplication;
import app.param.NamedValue;
import pl.com.galnolix.android.androbonownik.R;
import resource.callback.ResourceCallback;
import udr.model.DataException;
import udr.model.ResultCursor;
import udr.model.UdrStruct;
import udr.model.UdrTransform;

public class SqlUtils {

    /**
     * Builds SQL with the values written in as literals instead of bound. Strings and timestamps
     * are quoted, and quotes inside strings are doubled. Each "?" is filled in order with the next
     * argument. For example, ":a" with the value x'y becomes 'x''y'.
     */
    private static String bindParams(String sql, ArrayList<NamedValue> params) throws DbException {
        String[] argArray = resolveArgs(sql, params, true);
        String rewrite = rewriteNamed(sql, params);
        StringBuilder str = new StringBuilder(rewrite);
        int index = 0;
        for (String arg: argArray) {
            int p = str.indexOf("?", index);
            if (p >= 0) {
                str.replace(p, p + 1, arg);
                // The search resumes after the inserted text, so a "?" inside a value is never
                // filled again.
                index = p + (arg.length());
            }
        }
        return str.toString();
    }

    /**
     * Shifts local time to UTC and writes a 23-character text, which parseDate reads back using
     * its 23-length format.
     */
    public static String formatTimestamp(CalendarDate date) {
        CalendarDate utcDate = toUtc(date);
        String sqliteFormat = "yyyy-MM-dd HH:mm:ss.SSS";
        return utcDate.format2(sqliteFormat);
    }

    /**
     * The format is chosen only by the length of the text: 10, 16, 19 or 23 characters. Any other
     * length throws DateException, and a null text throws NullPointerException. The parsed time is
     * taken as UTC and shifted to local time.
     */
    public static CalendarDate parseDate(String text) throws DateException {
        String dateFormat;
        switch (text.length()) {
            case 10:
                dateFormat = "yyyy-MM-dd";
                break;
            case 16:
                dateFormat = "yyyy-MM-dd HH:mm";
                break;
            case 19:
                dateFormat = "yyyy-MM-dd HH:mm:ss";
                break;
            case 23:
                dateFormat = "yyyy-MM-dd HH:mm:ss.SSS";
                break;
            default:
                Context appContext = BaseApplication.getAppContext();
                throw new DateException(appContext.getString(R.string.invalidDateFormat) + " " + text);
        }
        CalendarDate utcDate = DateUtils.parseWithFormat(dateFormat, text);
        return toLocal(utcDate);
    }

    /**
     * Works on a copy. The default zone's offset at that instant is subtracted, so at an offset of
     * +2h, 14:00 becomes 12:00.
     */
    private static CalendarDate toUtc(CalendarDate date) {
        CalendarDate result = date.copy();
        long currentTime = result.toGregorianCalendar().getTimeInMillis();
        int shift = TimeZone.getDefault().getOffset(currentTime);
        result.addMillis(-shift);
        return result;
    }

    /**
     * The reverse of toUtc: the zone offset is added, so at +2h, 12:00 becomes 14:00.
     */
    private static CalendarDate toLocal(CalendarDate date) {
        CalendarDate result = date.copy();
        long currentTime = result.toGregorianCalendar().getTimeInMillis();
        int shift = TimeZone.getDefault().getOffset(currentTime);
        result.addMillis(shift);
        return result;
    }

    /**
     * Names come out in the same order as the parameter list.
     */
    private static String[] getNames(ArrayList<NamedValue> params) {
        ArrayList<String> nameList = new ArrayList<String>();
        for (NamedValue param: params)
            nameList.add(param.getName());
        return nameList.toArray(new String[nameList.size()]);
    }

    /**
     * Returns one parameter for each colon in the SQL, in text order, so a name used twice appears
     * twice and lines up with the "?" marks. Every colon counts as a placeholder, even one inside
     * a string literal. Names are looked up without regard to case. For example, ":id, :ID" gives
     * the id parameter twice. An unknown name throws DbException.
     */
    private static ArrayList<NamedValue> matchParams(String sql, ArrayList<NamedValue> params) throws DbException {
        ArrayList<Integer> pos = new ArrayList<Integer>();
        ArrayList<NamedValue> matched = new ArrayList<NamedValue>();
        int p = -1;
        // p starts at -1 so that the first search begins at index 0.
        while ((p = sql.indexOf(':', p + 1)) != -1)
            pos.add(p);
        for (Integer index: pos) {
            StringBuilder nameBuilder = new StringBuilder();
            // A name runs until a space, comma, ')', ';' or the end of the text.
            for (int j = index; j < sql.length() - 1; ++j) { // stop at end of text or at ' ', ',', ')' or ';'
                char ch = sql.charAt(j + 1);
                if (ch == ' ' || ch == ',' || ch == ')' || ch == ';') break;
                nameBuilder.append(ch);
            }
            NamedValue value = null;
            String name = nameBuilder.toString();
            for (NamedValue param: params) {
                if (param.getName().equalsIgnoreCase(name)) {
                    value = param;
                    break;
                }
            }
            if (value == null) {
                Context appContext = BaseApplication.getAppContext();
                throw new DbException(appContext.getString(R.string.parameterNotFound) + " " + name + ".");
            }
            matched.add(value);
        }
        return matched;
    }

    /**
     * Text values and parameters come from the same matchParams order, so index i of each refers
     * to the same placeholder. A null parameter gives Java null, so it binds as SQL NULL and not
     * as the text "null".
     */
    private static Object[] resolveBindArgs(String sql, ArrayList<NamedValue> params) throws DbException {
        ArrayList<NamedValue> matched = matchParams(sql, params);
        String[] argArray = resolveArgs(sql, params, false);
        Object[] bindArgs = new Object[argArray.length];
        for (int i = 0; i < argArray.length; ++i)
            bindArgs[i] = matched.get(i).isNull() ? null : argArray[i];
        return bindArgs;
    }

    /**
     * Gives one text per placeholder occurrence. When escapeForInsert is false, strings and
     * timestamps stay unquoted because they are bound. When it is true, they are quoted for
     * literal use.
     */
    private static String[] resolveArgs(String sql, ArrayList<NamedValue> params, boolean escapeForInsert) throws DbException {
        ArrayList<String> argList = new ArrayList<String>();
        for (NamedValue value: matchParams(sql, params)) {
            String argText = "";
            if (value.isNull()) argText = "null";
            else switch (value.getType()) {
                case TIMESTAMP:
                    Timestamp timestamp = (Timestamp)value.getValue();
                    // Timestamp millis are turned into a CalendarDate and written as UTC text.
                    argText = formatTimestamp(DateUtils.fromMillis(timestamp.getTime()));
                    if (escapeForInsert)
                        argText = new StringBuilder().append("'").append(argText).append("'").toString();
                    break;
                case NUMBER:
                    Object object = value.getValue();
                    Decimal decimal;
                    // A NUMBER value must be a BigDecimal or a Decimal. Any other class throws
                    // DbException.
                    if (object instanceof BigDecimal) {
                        decimal = Decimals.ofBigDecimal((BigDecimal)object);
                    } else if (object instanceof Decimal) {
                        decimal = (Decimal)object;
                    } else {
                        String message = "Błąd programisty. Zły typ parametru: " + value.getName() + ". Powinien być BigDecimal lub INumber.";
                        throw new DbException(message);
                    }
                    argText = decimal.toPlainString(6);
                    break;
                case INTEGER:
                    argText = ((Integer)value.getValue()).toString();
                    break;
                case STRING:
                    argText = (String)value.getValue();
                    if (escapeForInsert)
                        argText = new StringBuilder().append("'").append(escapeQuotes(argText)).append("'").toString();
                    break;
                case BOOLEAN:
                    boolean flag = (Boolean)value.getValue();
                    // Booleans become 1 or 0.
                    argText = flag ? "1" : "0";
                    break;
                default:
                    // A type without a case adds no text at all, which would shift every following
                    // argument by one.
                    continue;
            }
            argList.add(argText);
        }
        return argList.toArray(new String[argList.size()]);
    }

    private static String escapeQuotes(String str) {
        // Doubles single quotes as an SQL literal requires, so it's becomes it''s.
        return str.replace("'", "''");
    }

    /**
     * For each name, ":name" followed by a space, comma, ")" or ";" becomes "?" and the following
     * character is kept. The replacement is case-sensitive, unlike the lookup in matchParams, so
     * ":ID" with a parameter named "id" is left in place and fails the colon check.
     */
    private static String rewriteNamed(String sql, ArrayList<NamedValue> values) throws DbException {
        String[] names = getNames(values);
        String script = sql;
        for (String name : names) {
            script = script
                    .replace(":" + name + " ", "? ")
                    .replace(":" + name + ",", "?,")
                    .replace(":" + name + ")", "?)")
                    .replace(":" + name + ";", "?;");
            // A placeholder at the very end has no terminating character, so it is handled here.
            if (script.endsWith(":" + name))
                script = script.substring(0, script.length() - name.length() - 1) + "?";
        }
        // Any colon left over is treated as an unbound parameter, including one inside a literal.
        if (script.contains(":")) {
            Context appContext = BaseApplication.getAppContext();
            throw new DbException(appContext.getString(R.string.unboundParameter));
        }
        return script;
    }

    /**
     * Each pass deletes one character of the first double space, so runs of spaces shrink to one,
     * and "a   b" becomes "a b". This also happens inside string literals.
     */
    private static void collapseSpaces(StringBuilder sql) {
        int p;
        while ((p = sql.toString().indexOf("  ")) != -1)
            sql.deleteCharAt(p);
    }

    /**
     * Returns -1 when idSql is null. An empty idSql uses last_insert_rowid(). Otherwise idSql must
     * return a LastId column, and the first row's value is returned. DataException and
     * SQLException are wrapped together with the rewritten SQL.
     */
    public static int executeInsert(SQLiteDatabase db, String sql, ArrayList<NamedValue> params, String idSql) throws DbException {
        String script = "";
        try {
            script = rewriteNamed(sql, params);
            script = replaceGetDate(script);
            // Bind arguments are resolved from the original SQL, because the rewritten text has
            // only "?" marks and no names left.
            db.execSQL(script, resolveBindArgs(sql, params));
            if (idSql == null)
                return -1;
            idSql = idSql.isEmpty() ? "SELECT last_insert_rowid() AS LastId" : idSql;
            HashMap<String, UdrStruct.UdrType> columnTypes = new HashMap<>();
            columnTypes.put("LastId", UdrStruct.UdrType.INTEGER);
            ResultCursor cursor = query(db, idSql, new ArrayList<NamedValue>(), columnTypes);
            try {
                if (cursor.next())
                    return cursor.readRow().getInteger("LastId");
            }
            finally {
                if (cursor != null)
                    cursor.close();
            }
            // Reached only when the id query returns no rows.
            throw new DbException(BaseApplication.getAppContext().getString(R.string.lastIdNotFound) + " " + sql);
        } catch (DataException de) {
            throw new DbException(BaseApplication.getAppContext().getString(R.string.sqlExecutionError) + script, de);
        } catch (SQLException se) {
            throw new DbException(BaseApplication.getAppContext().getString(R.string.sqlExecutionError) + script, se);
        }
    }

    /**
     * Runs SQL with no parameters after collapsing repeated spaces. An SQLException is rewrapped
     * and keeps its message.
     */
    public static void executeSql(SQLiteDatabase db, String sql) throws DbException {
        StringBuilder scriptBuilder = new StringBuilder(sql);
        collapseSpaces(scriptBuilder);
        try {
            db.execSQL(scriptBuilder.toString());
        } catch (SQLException e) {
            throw new DbException(e.getMessage(), e);
        }
    }

    public static void executeScript(
                InputStream stream,
                SQLiteDatabase db,
                ResourceCallback callback,
                String scriptName,
                int lineCount)
            throws DbException
    {
        InputStreamReader isr = new InputStreamReader(stream);
        BufferedReader reader = new BufferedReader(isr);

        boolean multiline = false;
        StringBuffer content = new StringBuffer();
        String text;
        int line_no = 1;
        try {
            while ((text = reader.readLine()) != null) {
                text = text.trim();
                if (text.length() == 0)
                    continue;
                if (text.startsWith("/*"))
                    multiline = true;
                if (multiline && text.endsWith("*/")) {
                    multiline = false;
                    continue;
                }
                if (multiline)
                    continue;
                if (text.equalsIgnoreCase("go")) {
                    if (callback != null) {
                        // line_no counts batches, starting at 1, and only while a callback is set.
                        // Every lineCount-th batch is reported, and a lineCount of 0 throws
                        // ArithmeticException, which is then wrapped.
                        if (line_no % lineCount == 0) {
                            if (scriptName.length() != 0)
                                callback.onMessage(String.format("%s [%d]", scriptName, line_no));
                            callback.onUpdate(ResourceCallback.UnitKind.COUNT, line_no);
                        }
                        ++line_no;
                    }
                    executeSql(db, content.toString());
                    content.setLength(0);
                } else {
                    // The trailing space keeps the last word of one line apart from the first word
                    // of the next.
                    content.append(text + " ");
                }
            }
            if (callback != null)
                callback.onUpdate(ResourceCallback.UnitKind.COUNT, 0);
        } catch(Exception e) {
            Context appContext = BaseApplication.getAppContext();
            String message = appContext.getString(R.string.scriptExecutionError) + " \n" + content.toString();
            throw new DbException(message, e);
        }
    }

    /**
     * Uses no mapper and keeps nullAsAbsent off. The caller owns the result and must close it.
     */
    public static ResultCursor query(SQLiteDatabase db, String sql, ArrayList<NamedValue> params,
                                     HashMap<String, UdrStruct.UdrType> columnTypes) throws DbException {
        return queryCursor(db, sql, params, columnTypes, null, false);
    }

    public static ResultCursor queryCursor(SQLiteDatabase db, String sql, ArrayList<NamedValue> params,
                                           HashMap<String, UdrStruct.UdrType> columnTypes,
                                           UdrTransform mapper, boolean nullAsAbsent) throws DbException {
        Cursor cursor;
        // Without parameters, the SQL runs as it is apart from the GETDATE() replacement.
        if (params == null || params.size() == 0) {
            String query = replaceGetDate(sql);
            cursor = db.rawQuery(query, null);
        } else {
            // Every argument is bound as text, so these values are left unquoted. Null values are
            // bound as SQL NULL.
            final Object[] args = resolveBindArgs(sql, params);
            String query = rewriteNamed(sql, params);
            query = replaceGetDate(query);
            cursor = db.rawQueryWithFactory(new SQLiteDatabase.CursorFactory() {
                @Override
                public Cursor newCursor(SQLiteDatabase database, SQLiteCursorDriver driver,
                                        String editTable, SQLiteQuery sqliteQuery) {
                    for (int i = 0; i < args.length; ++i) {
                        // SQLite bind indexes start at 1.
                        if (args[i] == null) sqliteQuery.bindNull(i + 1);
                        else sqliteQuery.bindString(i + 1, (String) args[i]);
                    }
                    return new SQLiteCursor(driver, editTable, sqliteQuery);
                }
            }, query, null, null);
        }
        return new CursorResult(cursor, columnTypes, nullAsAbsent, mapper);
    }

    private static String replaceGetDate(String query) {
        // Only the exact uppercase "GETDATE()" is matched. SQLite computes 'now' in UTC with
        // fractional seconds, which matches the UTC text formatTimestamp writes.
        return query.replace("GETDATE()", "strftime('%Y-%m-%d %H:%M:%f', 'now')");
    }
}
