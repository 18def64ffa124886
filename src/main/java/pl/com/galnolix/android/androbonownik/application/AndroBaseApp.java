/*
 * Provides the base application that shares one dialog handler, installs an expiry license checker
 * when the app is created, and runs the subclass's initialize() on a worker through
 * InitializeRunnable. The runnable records the outcome in two volatile flags: initDone turns true
 * once a run ends either way, and initialized turns true only when initialize() returned without
 * error. After the run it releases the given ResourceCallback and notifies an optional
 * CompletionListener, so a caller can wait on either one.
 */
package pl.com.galnolix.android.androbonownik.application;

import android.app.Activity;

import java.util.logging.Level;

import app.dialog.AndroidDialogHandler;
import app.dialog.BaseApplication;
import app.dialog.DialogHandler;
import app.common.CompletionListener;
import app.datetime.CalendarDate;
import resource.callback.ResourceCallback;

import pl.com.galnolix.android.androbonownik.R;
import pl.com.galnolix.android.androbonownik.license.ExpiryLicenseChecker;

public abstract class AndroBaseApp extends BaseApplication {

    // obsługa zdarzeń w GUI
    protected static final DialogHandler errorReporter = new AndroidDialogHandler();
    /**
     * Reads true only after a run whose initialize() completed, so initDone true with initialized
     * false means the last run failed.
     */
    protected volatile boolean initialized;
    protected volatile boolean initDone;

    public static AndroBaseApp getInstance() {
        // The cast throws ClassCastException if the registered application is not an AndroBaseApp
        // subclass.
        return (AndroBaseApp)BaseApplication.getInstance();
    }

    public static DialogHandler getProvider() {
        return errorReporter;
    }

    public abstract void initialize(final Activity activity, final ResourceCallback resourceCallback, boolean force) throws Exception;

    public abstract void showLicenses(Activity activity);

    public void onInitFinished(Activity activity) { showLicenses(activity); }

    public abstract int getPrimaryColorResId();

    public String getSerialNo() { return getSerialNumber(); }

    public CalendarDate getDemoExpiryDate() { return getExpiryDate(); }

    public synchronized boolean isInitialized() {
        return initialized;
    }

    public synchronized boolean isInitDone() {
        return initDone;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The checker gets the inherited logger and the same static handler that getProvider() and
        // createProvider() return.
        licenseManager = new ExpiryLicenseChecker(logger, errorReporter);
    }

    @Override
    public DialogHandler createProvider() {
        return getProvider();
    }

    // Runnable do wykonywania w osobnym wątku poleceń inicjalizacji aplikacji.
    public class InitializeRunnable implements Runnable {

        private final boolean forceReload;
        private final CompletionListener callback;
        private final Activity activity;
        private final ResourceCallback semaphore;

        /**
         * semaphore must not be null, because run() releases it in its finally block; callback may
         * be null, and both callback calls check for that.
         */
        public InitializeRunnable(final Activity activity, final ResourceCallback semaphore, boolean force, final CompletionListener callback) {
            this.activity = activity;
            this.semaphore = semaphore;
            this.forceReload = force;
            this.callback = callback;
        }

        public InitializeRunnable(final Activity activity, final ResourceCallback semaphore) {
            this(activity, semaphore, false, null);
        }

        /**
         * initialized becomes true only after initialize() returns. If showErrors throws,
         * the catch resets it to false.
         */
        @Override
        public void run() {
            try {
                AndroBaseApp.this.initialize(this.activity, this.semaphore, forceReload);
                AndroBaseApp.this.initialized = true;
                AndroBaseApp.this.showErrors(this.activity);
                if (callback != null) callback.onSuccess(null);
            } catch (Throwable ex) {
                AndroBaseApp.this.initialized = false;
                AndroBaseApp.getProvider().showException(this.activity, R.string.app_cannotRunProgram, ex);
                BaseApplication.getLogger().log(Level.SEVERE, "[InitializeRunnable]:", ex);
                if (callback != null) callback.onFailure(null);
            } finally {
                // initDone is written before release(), so it is already set when the semaphore is
                // released, whether initialize() succeeded or failed.
                AndroBaseApp.this.initDone = true;
                semaphore.release();
            }
        }
    }

}
