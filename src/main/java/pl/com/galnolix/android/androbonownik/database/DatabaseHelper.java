/*
 * Opens the "AndroBiller.db" SQLite database. On first creation it runs the premium create script,
 * then the premium upgrade script, then the demo-data script. Script failures are not thrown where
 * they happen: they are stored in loadError, and the overridden getReadableDatabase and
 * getWritableDatabase rethrow them as SQLiteException once the database is open. upgradeDatabase
 * moves an existing schema forward by checking for marker tables and columns with tableExists and
 * columnExists. It runs each numbered upgrade script only when its marker is absent, so it can be
 * called repeatedly. onUpgrade does nothing, so schema changes come only from upgradeDatabase.
 */
package pl.com.galnolix.android.androbonownik.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.InputStream;

import app.dialog.BaseApplication;
import app.db.DbException;
import app.db.SqlUtils;
import resource.callback.ResourceCallback;
import pl.com.galnolix.android.androbonownik.R;

/**
 * Helper creating the SQLite schema and loading demo data.
 */
public class DatabaseHelper extends SQLiteOpenHelper {
    /**
     * Passed to SQLiteOpenHelper, which calls onUpgrade when this number rises; onUpgrade is empty
     * here, so raising it alone changes no schema.
     */
    private static final int DATABASE_VERSION = 88;
    private final Context context;
    /**
     * Passed unchanged to every SqlUtils.executeScript call made by this helper.
     */
    private final ResourceCallback scriptLoader;
    /** Error produced during database creation (if any). */
    private DbException loadError = null;

    public DatabaseHelper(Context context, ResourceCallback scriptLoader) {
        super(context, "AndroBiller.db", null, DATABASE_VERSION);
        this.context = context;
        this.scriptLoader = scriptLoader;
    }

    /**
     * Runs one raw SQL script without throwing. Only the first failure is kept in loadError, so
     * later scripts still run and the earliest error is the one reported. That error surfaces on
     * the next getReadableDatabase or getWritableDatabase call.
     */
    private void executeScript(SQLiteDatabase db, int rawResource, String message) {
        InputStream script = context.getResources().openRawResource(rawResource);
        try {
            SqlUtils.executeScript(script, db, scriptLoader, message, 1);
        } catch (DbException e) {
            if (loadError == null) {
                loadError = new DbException(
                        BaseApplication.getAppContext()
                                .getString(R.string.app_progress_errorCreatingDb), e);
            }
        }
    }

    /**
     * For example, upgradeMessage(66) gives the localized upgrade text followed by " [ver.
     * 66]...".
     */
    private String upgradeMessage(int version) {
        return BaseApplication.getAppContext()
                .getString(R.string.app_progress_upgradeDatabase)
                + " [ver. " + version + "]...";
    }

    /**
     * Unlike executeScript, this lets DbException propagate, so onCreate's catch records it and
     * skips nothing further, since this is the last step.
     */
    private void insertDemoData(SQLiteDatabase db, Context context, ResourceCallback scriptLoader, String text) throws DbException {
        InputStream script = context.getResources().openRawResource(R.raw.dbb_insert_demo_data);
        SqlUtils.executeScript(script, db, scriptLoader, text, 1);
    }

    /**
     * Checks if column exists in specified table
     *
     * @param table      table to check for column
     * @param columnName name of column to search for
     * @return true when column exists
     */
    @SuppressWarnings("TryFinallyCanBeTryWithResources")
    public boolean columnExists(String table, String columnName) {
        Cursor cursor = this
                .getWritableDatabase()
                .rawQuery("PRAGMA table_info(" + table + ")", null);
        try {
            while (cursor.moveToNext()) {
                if (cursor.getString(cursor.getColumnIndexOrThrow("name")).equalsIgnoreCase(columnName)) {
                    return true;
                }
            }
        } finally {
            // Runs on the early return too, so the cursor is closed on both paths.
            cursor.close();
        }
        return false;
    }

    /**
     * Throws an exception if creating or upgrading the database failed.
     */
    @Override
    public SQLiteDatabase getReadableDatabase() {
        // super opens the database first, which runs onCreate on first use. An error recorded
        // during that creation is therefore thrown from this same call, not a later one.
        SQLiteDatabase db = super.getReadableDatabase();
        if (loadError != null) {
            throw new SQLiteException(loadError.getMessage());
        }

        return db;
    }

    /**
     * Throws an exception if creating or upgrading the database failed.
     */
    @Override
    public SQLiteDatabase getWritableDatabase() {
        SQLiteDatabase db = super.getWritableDatabase();
        if (loadError != null) {
            throw new SQLiteException(loadError.getMessage());
        }

        return db;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Cleared so that an error from an earlier attempt does not outlive a fresh creation.
        loadError = null;

        // The create script must finish before the premium upgrade script, because the upgrade
        // runs against the schema it builds.
        InputStream dbCreateScriptPremium = context.getResources().openRawResource(R.raw.crepospremium_sqlite);
        InputStream dbUpdateScriptPremium = context.getResources().openRawResource(R.raw.upgrade_premium);
        try {
            SqlUtils.executeScript(
                    dbCreateScriptPremium, db, scriptLoader,
                    BaseApplication.getAppContext()
                            .getString(R.string.app_progress_createDatabase), 1);

            SqlUtils.executeScript(
                    dbUpdateScriptPremium, db, scriptLoader,
                    BaseApplication.getAppContext()
                            .getString(R.string.app_progress_createDatabase), 1);

            // Demo data goes in last, once both schema scripts have succeeded.
            insertDemoData(db, context, scriptLoader,
                    BaseApplication.getAppContext()
                            .getString(R.string.app_progress_insertDemoDb));
        } catch (DbException e) {
            // A failure in any of the three steps skips the remaining ones and replaces any
            // earlier loadError.
            loadError = new DbException(
                    BaseApplication.getAppContext()
                            .getString(R.string.app_progress_errorCreatingDb), e);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int i, int i1) {
    }

    /**
     * Checks if table exists in database
     *
     * @param table table to check for
     * @return true if table exists
     */
    public boolean tableExists(String table) {
        // The table name is bound as a parameter. The loop then checks the returned name again,
        // ignoring case.
        Cursor tablesCursor = this
                .getWritableDatabase()
                .rawQuery("SELECT name FROM sqlite_master " +
                        "WHERE type='table' AND name=(?)", new String[]{table});
        boolean result = false;
        // An empty result leaves moveToFirst false, so the method returns false without looping.
        if (tablesCursor.getColumnCount() > 0 && tablesCursor.moveToFirst()) {
            do {
                if (tablesCursor.getString(0).equalsIgnoreCase(table)) {
                    result = true;
                }
            } while (tablesCursor.moveToNext());
        }

        tablesCursor.close();
        return result;
    }

    /**
     * Upgrade database to current version
     */
    public void upgradeDatabase() {
        // If creation failed, this throws SQLiteException before any upgrade script runs.
        SQLiteDatabase db = getWritableDatabase();

        // Each block checks a table or column that its script adds. A missing marker means the
        // script has not been applied. Scripts run in ascending version order, except 80, which is
        // tied to 85 below.
        if (!columnExists("CustomerCardFormat", "Name")) {
            executeScript(db, R.raw.upgrade_066, upgradeMessage(66));
        }

        if (!tableExists("RadDiscountDefinition")) {
            executeScript(db, R.raw.upgrade_067, upgradeMessage(67));
        }

        if (!columnExists("Receipt", "VatMarkup")) {
            executeScript(db, R.raw.upgrade_068, upgradeMessage(68));
        }

        if (!columnExists("ReceiptItem", "VatRateVMOrg")) {
            executeScript(db, R.raw.upgrade_069, upgradeMessage(69));
        }

        if (!tableExists("ReceiptItemRule")) {
            executeScript(db, R.raw.upgrade_070, upgradeMessage(70));
        }

        if (!tableExists("ReceiptPaymentBon")) {
            executeScript(db, R.raw.upgrade_071, upgradeMessage(71));
        }

        if (!columnExists("GastroElement", "GastroElementOrdinal")) {
            executeScript(db, R.raw.upgrade_072, upgradeMessage(72));
        }

        if (!columnExists("Product", "IsSplitPayment")) {
            executeScript(db, R.raw.upgrade_073, upgradeMessage(73));
        }

        // Script 74 runs if either of the two Customer columns is missing.
        if (!columnExists("Customer", "VatPayerStatus") || !columnExists("Customer", "VatPayerStatusDate")) {
            executeScript(db, R.raw.upgrade_074, upgradeMessage(74));
        }

        if (!tableExists("ReceiptPointsParam")) {
            executeScript(db, R.raw.upgrade_075, upgradeMessage(75));
        }

        if (!tableExists("Phrase")) {
            executeScript(db, R.raw.upgrade_076, upgradeMessage(76));
        }

        if (!columnExists("Product", "GTU")) {
            executeScript(db, R.raw.upgrade_077, upgradeMessage(77));
        }

        if (!columnExists("ReceiptItem", "DiscountSource")) {
            executeScript(db, R.raw.upgrade_078, upgradeMessage(78));
        }

        if (!columnExists("Phrase", "PriceLevel")) {
            executeScript(db, R.raw.upgrade_079, upgradeMessage(79));
        }

        if (!tableExists("LogValChangeTxt")) {
            executeScript(db, R.raw.upgrade_081, upgradeMessage(81));
        }

        if (!tableExists("CodeDefinitionElement")) {
            executeScript(db, R.raw.upgrade_082, upgradeMessage(82));
        }

        if (!columnExists("Receipt", "NielsenStopExport")) {
            executeScript(db, R.raw.upgrade_083, upgradeMessage(83));
        }

        if (!tableExists("PosKuponDRS")) {
            executeScript(db, R.raw.upgrade_084, upgradeMessage(84));
        }

        // Scripts 80 and 85 share the Product.FrakId marker, and 80 always runs right before 85.
        if (!columnExists("Product", "FrakId")) {
            executeScript(db, R.raw.upgrade_080, upgradeMessage(80));
            executeScript(db, R.raw.upgrade_085, upgradeMessage(85));
        }

        if (!columnExists("Receipt", "KaucjaDRSSold") || !columnExists("Receipt", "KaucjaDRSReturned")) {
            executeScript(db, R.raw.upgrade_087, upgradeMessage(87));
        }

        if (columnExists("Receipt", "ReceiptUuid")) {
            columnExists("Receipt", "ReceiptUuid");
        }

        if (columnExists("ReceiptItem", "ItemUuid")) {
            columnExists("ReceiptItem", "ItemUuid");
        }

        // A DbException from this script is still recorded in loadError by executeScript. The
        // catch only covers anything else thrown.
        if (!columnExists("Receipt", "ReceiptUuid") || !columnExists("ReceiptItem", "ItemUuid")) {
            try {
                executeScript(db, R.raw.upgrade_088, upgradeMessage(88));
            } catch (Throwable ignored) {
                // errors of this script are ignored
            }
        }
    }
}
