package app.sync;

/**
 * A string key/value store for sync markers. loadTime treats an empty value as unset.
 */
public interface SyncStorage {

    String read(String key) throws SyncException;

    void write(String key, String value) throws SyncException;
}
