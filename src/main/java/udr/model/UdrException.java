package udr.model;

/**
 * Checked failure of UDR record, table and identifier handling.
 */
public class UdrException extends Exception {

    public UdrException(String message) {
        super(message);
    }

    public UdrException(String message, Throwable cause) {
        super(message, cause);
    }
}
