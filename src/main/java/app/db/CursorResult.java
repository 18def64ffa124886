/*
 * Wraps an Android Cursor as a ResultCursor and turns each row into a UdrStruct record. It uses a
 * map from column name to field type, and skips columns that have no entry in the map. next()
 * moves through the rows by absolute position using its own counter, and readRow() reads whatever
 * row the cursor is on. If a mapper is given, it transforms the built record before it is
 * returned.
 */
package app.db;

import android.database.Cursor;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;

import app.datetime.DateException;
import app.dialog.BaseApplication;
import pl.com.galnolix.android.androbonownik.R;
import app.velmevan.VelmeVanFactoryProvider;
import udr.model.DataException;
import udr.model.DataRecordBuilder;
import udr.model.ResultCursor;
import udr.model.UdrStruct;
import udr.model.UdrTransform;

public class CursorResult implements ResultCursor {
    private final Cursor cursor;
    /**
     * Keys must match the cursor's column names exactly. A column missing from the map is left out
     * of the record.
     */
    private final HashMap<String, UdrStruct.UdrType> columnTypes;
    /**
     * Position that the next call to next() moves to. It starts at 0, so the first call lands on
     * the first row, and it grows only when a move succeeds.
     */
    private int rowIndex = 0;
    /**
     * When true, an SQL NULL in a BIGDECIMAL or INTEGER column becomes a null field instead of the
     * number the cursor reads for it. Other types ignore this flag.
     */
    private boolean nullAsAbsent = false;
    private UdrTransform mapper = null;

    public CursorResult(Cursor cursor, HashMap<String, UdrStruct.UdrType> columnTypes, boolean nullAsAbsent, UdrTransform mapper) {
        this.cursor = cursor;
        this.columnTypes = columnTypes;
        this.nullAsAbsent = nullAsAbsent;
        this.mapper = mapper;
    }

    @Override
    public String getDescription() {
        return "";
    }

    @Override
    public UdrStruct readRow() throws DataException {
        DataRecordBuilder builder = new DataRecordBuilder();
        for (int i = 0; i < cursor.getColumnCount(); ++i) {
            String name = cursor.getColumnName(i);
            UdrStruct.UdrType type = columnTypes.get(name);
            if (type == null) continue;
            switch (type) {
                case BIGDECIMAL:
                    // The double is passed through Double.toString, so the BigDecimal keeps the
                    // short decimal text: 0.1 becomes 0.1, not the long binary expansion that new
                    // BigDecimal(0.1) would give.
                    BigDecimal numberField = (nullAsAbsent && cursor.isNull(i)) ? null :
                            new BigDecimal(Double.toString(cursor.getDouble(i)));
                    builder.setDecimal(name, numberField);
                    break;
                case IDENTIFIER:
                    // The column is read as an int and turned into an identifier by the factory's
                    // toId.
                    builder.setIdentifier(name, VelmeVanFactoryProvider.getInstance().toId(cursor.getInt(i)));
                    break;
                case STRING:
                // Any type without its own case is read as text.
                default:
                    name = cursor.getColumnName(i);
                    builder.setString(name, cursor.getString(i));
                    break;
                case INTEGER:
                    Integer intField = nullAsAbsent && cursor.isNull(i) ? null : cursor.getInt(i);
                    builder.setInteger(name, intField);
                    break;
                case DATE:
                    try {
                        // A null cell gives a null date. Otherwise parseDate accepts only texts of
                        // 10, 16, 19 or 23 characters, and it shifts the stored UTC time to local
                        // time.
                        String dateText = cursor.getString(i);
                        Date dateField = dateText != null ? SqlUtils.parseDate(dateText).getDate() : null;
                        builder.setDate(name, dateField);
                    } catch (DateException se) {
                        // A bad date becomes a DataException, with the localized message followed
                        // by the column name.
                        throw new DataException(BaseApplication.getAppContext().getString(R.string.columnDateError) + " " + name, se);
                    }
                    break;
                case BOOLEAN:
                    // Any nonzero integer reads as true, for example 2 gives true and 0 gives
                    // false.
                    builder.setBoolean(name, cursor.getInt(i) != 0);
                    break;
            }
        }
        // The mapper receives the builder and its result is returned in place of the builder.
        return mapper != null ? mapper.transform(builder) : builder;
    }

    public Cursor getCursor() { return cursor; }

    @Override
    public void close() {
        cursor.close();
    }

    @Override
    public boolean next() {
        // The counter advances only when the move succeeds. Once the rows run out, this call and
        // every later one return false.
        boolean isPos = cursor.moveToPosition(rowIndex);
        if (isPos) rowIndex++;
        return isPos;
    }
}
