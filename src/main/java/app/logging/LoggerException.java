package app.logging;

/**
 * A logger could not be created, e.g. its log file could not be opened.
 */
public class LoggerException extends Exception {

    public LoggerException(String message, Throwable cause) {
        super(message, cause);
    }
}
