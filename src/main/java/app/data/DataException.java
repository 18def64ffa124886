package app.data;

/**
 * A checked failure from data access, with an optional cause.
 */
public class DataException extends Exception {


    public DataException(String message) {
        super(message);
    }

    public DataException(String message, Exception e) {
        super(message, e);
    }
}
