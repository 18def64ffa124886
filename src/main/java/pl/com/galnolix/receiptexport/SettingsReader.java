/*
 * Reads the value stored under the given key in the TPK configuration group of the app database,
 * passing any DataException to the caller.
 */
package pl.com.galnolix.receiptexport;

import app.dialog.BaseApplication;
import app.data.DataException;

public class SettingsReader {
    public static String getSetting(String section) throws DataException {
        return BaseApplication.getInstance().getDatabase().getConfigValue("TPK", section);
    }
}
