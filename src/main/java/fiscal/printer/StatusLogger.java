/*
 * A callback contract for reporting a message with a success flag, or an error text.
 */
package fiscal.printer;

public interface StatusLogger {

    void logMessage(String message, boolean success);
    void logError(String text);
}
