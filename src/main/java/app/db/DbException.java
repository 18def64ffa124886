/*
 * Checked exception for database failures, with an optional wrapped cause.
 */
package app.db;

public class DbException extends Exception {
    public DbException(String message) {
        super(message);
    }

    public DbException(String message, Exception cause) {
        super(message, cause);
    }
}
