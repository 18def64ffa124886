package app.logging;

import java.util.logging.Level;

/**
 * The application's logger. Implementations write only the two log methods; the other names
 * callers use are the same two calls.
 */
public interface Logger {

    void log(Level level, String msg);

    void log(Level level, String msg, Throwable t);

    default void write(Level level, String msg) {
        log(level, msg);
    }

    default void logMessage(Level level, String msg) {
        log(level, msg);
    }

    default void logException(Level level, String msg, Throwable t) {
        log(level, msg, t);
    }

    default void writeException(Level level, String msg, Throwable t) {
        log(level, msg, t);
    }

    default void logError(Level level, String msg, Throwable t) {
        log(level, msg, t);
    }

    default void logWithThrowable(Level level, String msg, Throwable t) {
        log(level, msg, t);
    }
}
