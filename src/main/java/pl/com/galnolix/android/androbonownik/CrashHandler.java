/*
 * As an uncaught-exception handler, logs the exception with the thread name, writes a heap dump to
 * log/dump_oom.hprof in the app files directory, then hands the exception to the previous default
 * handler.
 */
package pl.com.galnolix.android.androbonownik;

import android.os.Debug;

import java.io.IOException;
import java.util.logging.Level;

import app.dialog.BaseApplication;

public class CrashHandler implements Thread.UncaughtExceptionHandler {

    /**
     * Read at construction, so it holds the handler that was in place before this one is
     * installed.
     */
    private final Thread.UncaughtExceptionHandler defaultHandler = Thread.getDefaultUncaughtExceptionHandler();

    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        throwable.printStackTrace();

        // starting logging
        BaseApplication.getLogger().logException(Level.SEVERE, String.format("Wystąpił krytyczny błąd w wątku \"%s\".",
                thread.getName()), throwable);

        // Dump the heap into a file
        try {
            BaseApplication.getLogger().log(Level.INFO, "Zrzucanie pamięci do pliku dump_oom.hprof!");
            Debug.dumpHprofData(BaseApplication.getAppContext().getFilesDir().getAbsolutePath() + "/log/dump_oom.hprof");
        } catch (IOException e) {
            // A failed dump is only logged, so the handing-on below still runs.
            BaseApplication.getLogger().logException(Level.SEVERE, e.getMessage(), e);
        }

        if (defaultHandler != null)
            defaultHandler.uncaughtException(thread, throwable);
    }
}
