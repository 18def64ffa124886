/*
 * Stores licence name/value records in a local SQLite database, one table per SerialTable
 * constant, all with the columns _no, _name, _value, _group and _protect. DatabaseHelper creates
 * the tables and upgrades older schemas, taking the schema version from the StructureVersion table
 * when one is stored. insertRecord adds rows, and readRecord combines a value with its "_DataDemo"
 * and "_IloscStanowisk" companion rows into a StoredRecord. storeChecksum saves an encrypted
 * digest of the protected values as a "_sum" row, and verifyChecksum recomputes it so that changed
 * values show up as a mismatch. Most methods open the database through the helper and close the
 * helper again, so the db field holds only the last opened handle.
 */
package app.license;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.logging.Level;

import app.crypto.CipherUtil;
import app.crypto.CryptoException;
import app.datetime.CalendarDate;
import app.datetime.DateException;
import app.datetime.DateUtils;
import app.device.PosDevice;
import app.dialog.BaseApplication;
import app.util.TextUtils;

public class SerialStore {


    /**
     * Result of readRecord. name holds the raw _value text, not the key. firstDate is that text
     * parsed, but only for the four date keys. secondDate comes from the "_DataDemo" companion row
     * and count from the "_IloscStanowisk" companion row.
     */
    public class StoredRecord {

        private String name;
        private CalendarDate firstDate;
        private CalendarDate secondDate;

        private int count;

        StoredRecord(String _name, CalendarDate _d1, CalendarDate _d2, int count) {
            name = _name;
            firstDate = _d1;
            secondDate = _d2;
            this.count = count;
        }

        public CalendarDate getFirstDate() {
            return firstDate;
        }

        public CalendarDate getSecondDate() {
            return secondDate;
        }

        public int getCount() {
            return count;
        }

        public String getName() {
            return name;
        }

    }

    private static class DatabaseHelper extends SQLiteOpenHelper {

        DatabaseHelper(Context context) {
            // Database file "db" at schema version 5; raising this number makes the helper call
            // onUpgrade on existing databases.
            super(context, "db", null, 5);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // A fresh database gets all four tables plus the version table seeded with 5, matching
            // the helper's version, so none of the onUpgrade steps apply to it.
            executeSql(db, createTableSql(SerialTable.Serial));
            executeSql(db, createTableSql(SerialTable.SerialCloud));
            executeSql(db, createTableSql(SerialTable.SerialKsManager));
            executeSql(db, createTableSql(SerialTable.SerialElzab));
            executeSql(db, createVersionTableSql());
            executeSql(db, insertVersionSql());
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            Cursor c;

            // the version stored in StructureVersion takes precedence over the reported old version
            try {
                // Databases from before version 5 lack this table; the query then throws, and the
                // empty catch keeps oldVersion as the helper reported it.
                c = db.rawQuery("Select Version from StructureVersion", null);

                if (c.getCount() > 0) {
                    c.moveToNext();
                    int columnIndex = c.getColumnIndex("Version");
                    int storedVersion = 0;

                    if (columnIndex >= 0) {
                        // Version is stored as text; an unparseable or zero value leaves
                        // oldVersion unchanged.
                        storedVersion = TextUtils.parseIntOrDefault(c.getString(columnIndex), 0);
                    }
                    if (storedVersion > 0) {
                        // Changes both the file's version and the start value that the steps below
                        // compare against.
                        db.setVersion(storedVersion);
                        oldVersion = storedVersion;
                    }
                }
                c.close();
            } catch (Exception e) {
            }

            // Each step creates only the table its version introduced. Example: from 1 to 5 all
            // four steps run, from 3 to 5 only the last two.
            if (oldVersion == 1 && newVersion > 1) {
                executeSql(db, createTableSql(SerialTable.SerialCloud));
            }

            if (oldVersion < 3 && newVersion >= 3) {
                executeSql(db, createTableSql(SerialTable.SerialKsManager));
            }

            if (oldVersion < 4 && newVersion >= 4) {
                executeSql(db, createTableSql(SerialTable.SerialElzab));
            }

            if (oldVersion < 5 && newVersion >= 5) {
                // Creates and seeds the version table so that later upgrades read their start
                // version from it.
                executeSql(db, createVersionTableSql());
                executeSql(db, insertVersionSql());
                executeSql(db, updateVersionSql(5));
            }

        }

        /**
         * Left empty so that opening a database newer than version 5 does not fail; the default
         * SQLiteOpenHelper implementation throws on a downgrade.
         */
        @Override
        public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }

        // runs the statement, ignoring the error of a table that already exists
        private void executeSql(SQLiteDatabase db, String sql) {
            try {
                db.execSQL(sql);
            } catch (Exception e) {
                // Matching is on the message text, so only SQLite's "already exists" error for
                // CREATE TABLE is tolerated; any other error is rethrown and stops onCreate or
                // onUpgrade.
                if ((e.getLocalizedMessage().contains("already exists (code 1): , while compiling: CREATE TABLE"))) {
                    return;
                } else {
                    throw e;
                }
            }
        }

    }

    private final Context context;
    /**
     * Handle from the most recent getWritableDatabase call; it is shared across methods and
     * released by close().
     */
    private SQLiteDatabase db;
    private DatabaseHelper dbHelper;

    SerialStore(Context context) {
        this.context = context;

        dbHelper = new DatabaseHelper(this.context);
    }

    /**
     * Columns other than _no have no declared type, so SQLite keeps each value in the type it was
     * inserted with.
     */
    private static String createTableSql(SerialTable nazwab) {

        return "CREATE TABLE " + nazwab.tableName + " " + "(_no integer PRIMARY KEY autoincrement,_name,_value,_group,_protect);";
    }

    private static String createVersionTableSql() {

        return "CREATE TABLE " + "StructureVersion" + " " + "(Version text(40) not null, " + "constraint " +
                "PK_STRUCTUREVERSION primary key (Version));";
    }

    private static String insertVersionSql() {

        return "INSERT INTO " + "StructureVersion" + " VALUES(5);";
    }

    private static String updateVersionSql(int version) {

        return "UPDATE " + "StructureVersion SET Version = " + version + ";";
    }

    /**
     * Joins the _value of every row whose _protect is "true" and passes the result, together with
     * jawny, to CipherUtil.encryptString. The output is inserted as a "_sum" row with _protect
     * "false", which keeps the sum out of the next computation. Nothing is stored when there are
     * no protected rows, and an encryption failure stores an empty sum. Earlier "_sum" rows are
     * not removed.
     */
    void storeChecksum(SerialTable nazwab, String jawny) {
        Cursor c = null;

        try {
            db = dbHelper.getWritableDatabase();
            c = db.query(true, nazwab.tableName, new String[]{"_name", "_value", "_group", "_protect"}, "_protect=?", new String[]{"true"}, null, null, null, null);
            if (c.moveToFirst()) {
                String value = "";
                String crypted_value = "";

                do {
                    // Values are joined with no separator, in the order the query returns them.
                    value += (c.getString(1));
                } while (c.moveToNext());
                try {
                    crypted_value = CipherUtil.encryptString(true, "PcMarket dla Windows", jawny, value.getBytes(),
                            false);
                } catch (CryptoException e) {
                    Log.d("calcSum", e.toString());
                }

                ContentValues initialValues = new ContentValues();

                initialValues.put("_name", "_sum");
                initialValues.put("_value", crypted_value);
                initialValues.put("_group", "Suma");
                initialValues.put("_protect", "false");

                db.insert(nazwab.tableName, null, initialValues);
            }

            // Closing the helper also closes db; the cursor is closed afterwards in finally.
            dbHelper.close();
        } finally {
            if (c != null) {
                c.close();
            }
        }

    }

    /**
     * Recomputes the sum exactly as storeChecksum does and compares it with the first "_sum" row.
     * Returns false only when such a row exists and differs. With no protected rows, or no stored
     * sum, it returns true. If encryption fails, the computed value stays empty.
     */
    boolean verifyChecksum(SerialTable nazwab, String jawny) {
        Cursor c = null;
        Cursor c1 = null;

        try {
            db = dbHelper.getWritableDatabase();
            c = db.query(true, nazwab.tableName, new String[]{"_name", "_value", "_group", "_protect"}, "_protect=?", new String[]{"true"}, null, null, null, null);
            if (c.moveToFirst()) {
                String value = "";
                String crypted_value = "";

                do {
                    value += (c.getString(1));
                } while (c.moveToNext());
                try {
                    crypted_value = CipherUtil.encryptString(true, "PcMarket dla Windows", jawny, value.getBytes(),
                            false);

                    // On one device model, the lengths of the computed and stored sums and any
                    // mismatch are also logged.
                    if(BaseApplication.getInstance().getDeviceType().getModel().isAnyOf(PosDevice.DeviceModel.Pax)) {
                        BaseApplication.getInstance().getLogger().log(Level.INFO, "PaxSerial - długość łańcucha: " + crypted_value.length());
                    }
                } catch (CryptoException e) {
                    Log.d("DB", "ex: " + e.toString());
                }
                c1 = db.query(true, nazwab.tableName, new String[]{"_value"}, "_name=?", new String[]{"_sum"}, null, null, null, null);
                if (c1.moveToFirst()) {
                    if(BaseApplication.getInstance().getDeviceType().getModel().isAnyOf(PosDevice.DeviceModel.Pax)) {
                        BaseApplication.getInstance().getLogger().log(Level.INFO, "PaxSerial - długość sumy: " + c1.getString(0).length());
                    }

                    if (!crypted_value.equals(c1.getString(0))) {
                        if(BaseApplication.getInstance().getDeviceType().getModel().isAnyOf(PosDevice.DeviceModel.Pax)) {
                            BaseApplication.getInstance().getLogger().log(Level.INFO, "PaxSerial - NIEZGODNE dane!");
                        }

                        dbHelper.close();
                        return false;
                    }
                }

            }

            dbHelper.close();
            return true;
        } finally {
            if (c != null) {
                c.close();
            }
            if (c1 != null) {
                c1.close();
            }
        }

    }

    /**
     * Drops and recreates the table, erasing every record including any "_sum" row.
     */
    void resetTable(SerialTable nazwab) {

        db = dbHelper.getWritableDatabase();
        db.execSQL("DROP TABLE IF EXISTS " + nazwab.tableName);
        db.execSQL(createTableSql(nazwab));
        dbHelper.close();
    }

    /**
     * Closes only the handle last stored in db; a method that closed the helper may already have
     * closed it, hence the isOpen check.
     */
    void close() {
        if (db != null && db.isOpen()) {
            db.close();
        }
    }

    /**
     * Same schema as createTableSql, but it succeeds when the table already exists; queryRecord
     * uses it.
     */
    protected String createTableIfNotExistsSql(SerialTable nazwab) {
        return "CREATE TABLE IF NOT EXISTS " + nazwab.tableName + " " + "(_no integer PRIMARY KEY autoincrement,_name,_value,_group,_protect);";
    }

    /**
     * Returns null when no row carries this name, even if companion rows exist. Without a
     * companion row, the matching field is null or 0. Example: for "DataUpgrade" the value is
     * parsed into firstDate; for a non-date key firstDate stays null while name still holds the
     * raw value.
     */
    StoredRecord readRecord(SerialTable nazwab, String name) {
        Cursor c = null;
        Cursor c2 = null, c3 = null;
        StoredRecord rec = null;

        try {
            c = queryRecord(nazwab, name);
            c2 = queryRecord(nazwab, name + "_DataDemo");
            c3 = queryRecord(nazwab, name + "_IloscStanowisk");

                if (c != null) {
                    String nowe_s = c.getString(1);
                    CalendarDate cd_nowe = null;

                    if (name.equals("DataSerializacji") || name.equals("DataExpDemo") || name.equals("DataUpgrade") || name.equals("DataExpDemoLite")) {
                        try {
                            cd_nowe = parseDate(nowe_s);
                        } catch (DateException e) {
                            cd_nowe = null;
                        }
                    }

                    CalendarDate demo_nowe = null;
                    if (c2 != null) {
                        try {
                            demo_nowe = parseDate(c2.getString(1));
                        } catch (DateException e1) {
                            demo_nowe = null;
                        }
                    }

                    int count = 0;
                    if (c3 != null) {
                        // The companion row's _value is read as an int.
                        count = c3.getInt(1);
                    }

                    rec = new StoredRecord(nowe_s, cd_nowe, demo_nowe, count);
                    return rec;
                }
        } finally {
            if (c != null) {
                c.close();
            }
            if (c2 != null) {
                c2.close();
            }
            if (c3 != null) {
                c3.close();
            }
        }

        return null;
    }

    /**
     * Only the first eight characters are parsed as yyyyMMdd, so a longer value such as one with a
     * time part is cut down. A fixed marker value and blank text yield null. Text that does not
     * fit the format throws DateException, which readRecord turns into null.
     */
    private CalendarDate parseDate(String orig) throws DateException {

        String s, format = "yyyyMMdd";
        if (orig.length() > 8) {
            s = orig.substring(0, format.length());
        } else {
            s = orig;
        }

        if (s.compareToIgnoreCase("18991230") == 0) {
            return null;
        }

        if (s.trim().length() == 0) {
            return null;
        }

        return DateUtils.parseWithFormat(format, s);
    }

    /**
     * Returns a cursor already positioned on the first matching row, or null when none matches,
     * after closing the unused cursor.
     */
    private Cursor queryRecord(SerialTable nazwab, String name) {

        db = dbHelper.getWritableDatabase();
        // On one device family the two extra tables are created if missing before the query runs.
        if (BaseApplication.getInstance().getDeviceType().isNovitusFamily()) {
            final String s = this.createTableIfNotExistsSql(SerialTable.SerialCloud);
            db.execSQL(s);
            final String s2 = this.createTableIfNotExistsSql(SerialTable.SerialKsManager);
            db.execSQL(s2);
        }
        // Reopens the handle if it was found closed.
        if (!db.isOpen()) {
            db = dbHelper.getWritableDatabase();
        }

        Cursor c = db.query(true, nazwab.tableName, new String[]{"_name", "_value", "_group", "_protect"}, "_name=?", new String[]{name}, null, null, null, null);
        if (c != null) {
            if (c.moveToFirst()) {
                dbHelper.close();
                return c;
            } else {
                dbHelper.close();
                c.close();
            }
        }

        return null;
    }

    /**
     * Adds a row without checking for an existing one of the same name; readRecord then sees
     * whichever matching row the query returns first. The db handle stays open until close() or
     * another method closes the helper.
     */
    void insertRecord(SerialTable nazwab, String name, String properties, String group, String checked) {

        db = dbHelper.getWritableDatabase();

        ContentValues initialValues = new ContentValues();

        initialValues.put("_name", name);
        initialValues.put("_value", properties);
        initialValues.put("_group", group);
        initialValues.put("_protect", checked);
        db.insert(nazwab.tableName, null, initialValues);
    }

    /**
     * Each constant carries the SQLite table name used in every statement for that store.
     */
    public enum SerialTable {
        Serial("serial"),
        SerialCloud("serialCloud"),
        SerialKsManager("serialKsManager"),
        SerialElzab("serialElzab");

        private final String tableName;

        SerialTable(String tableName) {
            this.tableName = tableName;
        }
    }

}
