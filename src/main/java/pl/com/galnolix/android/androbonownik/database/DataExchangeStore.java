/*
 * Stores sync-service properties as configuration values under the fixed "DataExchangeProperties"
 * section of the local database, and rethrows any DataException as SyncException. Reading a name
 * that has no value returns an empty string and also writes that empty value back, so the entry
 * exists after the first read.
 */
package pl.com.galnolix.android.androbonownik.database;

import app.data.DataException;
import app.sync.SyncException;
import app.sync.SyncStorage;

/**
 * Storage façade exposed to sync services.
 */
public class DataExchangeStore implements SyncStorage {
	private final LocalDatabase database;

	public DataExchangeStore(LocalDatabase database) {
		this.database = database;
	}

	@Override
	public void write(String name, String value) throws SyncException {
		try {
			database.setConfigValue("DataExchangeProperties", name, value);
		} catch (DataException e) {
			throw new SyncException(e.getMessage(), e);
		}
	}

	@Override
	public String read(String name) throws SyncException {
		try {
			String value = database.getConfigValue("DataExchangeProperties", name);
			if (value == null) {
				value = "";
				write(name, "");
			}
			return value;
		} catch (DataException e) {
			throw new SyncException(e.getMessage(), e);
		}
	}
}
