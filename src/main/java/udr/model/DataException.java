package udr.model;

/**
 * Thrown by UDR record getters and converters. A UdrException, so callers catching that also
 * catch this; unrelated to app.data.DataException.
 */
public class DataException extends UdrException {

    public DataException(String message) {
        super(message);
    }

    public DataException(String message, Throwable cause) {
        super(message, cause);
    }
}
