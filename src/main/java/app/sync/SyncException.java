package app.sync;

/**
 * Signals a storage failure and keeps the underlying cause.
 */
public class SyncException extends Exception {

    public SyncException(String message, Throwable throwable) {
        super(message, throwable);
    }
}
