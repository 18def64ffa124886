package app.logging;

import android.util.Log;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.logging.FileHandler;
import java.util.logging.Formatter;
import java.util.logging.Level;
import java.util.logging.LogRecord;

/**
 * Creates the application's loggers: the default one writes to android.util.Log, a file logger
 * also writes rotating files, and a child logger puts its tag before each message and passes it
 * to its parent.
 */
public final class LoggerFactory {

    private static final Logger defaultLogger = createDefault();

    private LoggerFactory() {
    }

    /**
     * The process-wide default logger (android.util.Log only).
     */
    public static Logger getLogger() {
        return defaultLogger;
    }

    public static Logger createDefault() {
        return new AndroidLogger("App", null);
    }

    /**
     * A logger that writes "[tag] message" to the parent.
     */
    public static Logger create(String tag, Logger parent) {
        return new ChildLogger(tag, parent);
    }

    public static Logger createChild(String tag, Logger parent) {
        return create(tag, parent);
    }

    public static Logger getLogger(String tag, Logger parent) {
        return create(tag, parent);
    }

    /**
     * A logger writing to android.util.Log under the given name and to the files pathPrefix0.log ..
     * pathPrefix(count-1).log, each up to limit bytes; the current file is always pathPrefix0.log.
     */
    public static Logger createFileLogger(String name, String pathPrefix, int limit, int count, Level level)
            throws LoggerException {
        java.util.logging.Logger fileLogger = java.util.logging.Logger.getAnonymousLogger();
        try {
            FileHandler handler = new FileHandler(pathPrefix + "%g.log", limit, count, true);
            handler.setEncoding("UTF-8");
            handler.setFormatter(new LineFormatter());
            handler.setLevel(level);
            fileLogger.addHandler(handler);
        } catch (IOException | SecurityException e) {
            throw new LoggerException(e.getMessage(), e);
        }
        fileLogger.setUseParentHandlers(false);
        fileLogger.setLevel(level);
        return new AndroidLogger(name, fileLogger);
    }

    private static int toPriority(Level level) {
        int value = level.intValue();
        if (value >= Level.SEVERE.intValue()) return Log.ERROR;
        if (value >= Level.WARNING.intValue()) return Log.WARN;
        if (value >= Level.INFO.intValue()) return Log.INFO;
        if (value >= Level.FINE.intValue()) return Log.DEBUG;
        return Log.VERBOSE;
    }

    private static final class AndroidLogger implements Logger {
        private final String tag;
        private final java.util.logging.Logger fileLogger;

        private AndroidLogger(String tag, java.util.logging.Logger fileLogger) {
            this.tag = tag;
            this.fileLogger = fileLogger;
        }

        @Override
        public void log(Level level, String msg) {
            log(level, msg, null);
        }

        @Override
        public void log(Level level, String msg, Throwable t) {
            // Callers often pass e.getMessage(), which may be null.
            String text = String.valueOf(msg);
            Log.println(toPriority(level), tag, t == null ? text : text + '\n' + Log.getStackTraceString(t));
            if (fileLogger != null)
                fileLogger.log(level, text, t);
        }
    }

    private static final class ChildLogger implements Logger {
        private final String tag;
        private final Logger parent;

        private ChildLogger(String tag, Logger parent) {
            this.tag = tag;
            this.parent = parent;
        }

        @Override
        public void log(Level level, String msg) {
            parent.log(level, "[" + tag + "] " + msg);
        }

        @Override
        public void log(Level level, String msg, Throwable t) {
            parent.log(level, "[" + tag + "] " + msg, t);
        }
    }

    /**
     * One line per record ("2024-05-01 12:00:00.000 INFO message"), then the stack trace if any,
     * so the log viewer can read the file line by line.
     */
    private static final class LineFormatter extends Formatter {
        @Override
        public String format(LogRecord record) {
            StringBuilder sb = new StringBuilder();
            sb.append(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date(record.getMillis())))
                    .append(' ').append(record.getLevel().getName())
                    .append(' ').append(record.getMessage()).append('\n');
            if (record.getThrown() != null) {
                StringWriter sw = new StringWriter();
                record.getThrown().printStackTrace(new PrintWriter(sw));
                sb.append(sw);
            }
            return sb.toString();
        }
    }
}
