package pl.com.galnolix.android.androbonownik;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;

import java.lang.ref.WeakReference;
import java.util.logging.Level;

import app.data.DataException;
import app.dialog.BaseApplication;
import app.dialog.WaitDialog;
import app.ui.progress.ProgressDialogReporter;
import pl.com.galnolix.android.androbonownik.application.AndroBaseApp;
import app.util.TextUtils;
import resource.callback.ResourceCallback;

/**
 * Klasa obsługująca asynchroniczne zadania. Po zakończeniu w działa w kontekście aktywności,
 * która uruchomiła zadanie. Wykorzystanie jest proste i sprowadza się do stworzeni obiektu
 * tej klasy oraz podłączenia go do wykonania dla niego zadania.
 * <p/>
 * <pre>
 * Activity activity = ...;
 * LegacyBackgroundTask task = new LegacyBackgroundTask(activity, new LegacyBackgroundTask.LegacyCallback() {
 *     {@literal @}Override
 *     public Object compute() throws DataException {
 *         return null;
 *     }
 *
 *     {@literal @}Override
 *     public void onResult(Object result) {
 *
 *     }
 * }, null);
 * task.startTask();
 * </pre>
 *
 *
 */
@Deprecated
public class LegacyBackgroundTask extends AsyncTask<Void, Void, Object> {

    /**
     * Referencja do aktywności
     */
    private final WeakReference<Activity> activityRef;

    /**
     * Wywołania zwrotne
     */
    private final LegacyCallback callback;

    /**
     * Czy używać dialogu
     */
    private boolean useDialog = true;

    /**
     * Dialog okna dialogowego
     */
    private volatile WaitDialog dialog;

    /**
     * Opóźnienie w ms
     */
    private int delayMs = 500;

    /**
     * Identyfikator zasobu komunikatu
     */
    private int messageResId = R.string.app_databaseCommunication;

    /**
     * Postęp wykonania
     */
    private volatile ResourceCallback progress;

    /**
     * <p>
     * Tworzy wątek do wykonania zadania.
     * </p><p>
     * Po utworzeniu obiektu wątek zadania należy uruchomić poprzez
     * uruchomienie metody {@link #startTask()};
     * </p>
     *
     * @param activity
     * @param callback
     */
    public LegacyBackgroundTask(Activity activity, LegacyCallback callback, Integer messageResId) {
        super();
        this.activityRef = new WeakReference<>(activity);
        this.callback = callback;
        if (messageResId != null) this.messageResId = messageResId;
    }

    /**
     * Does nothing if called twice, since progress is set to null. That null also stops the
     * delayed show scheduled in onPreExecute.
     */
    private void releaseProgress() {
        if (progress != null) {
            progress.release();
            progress = null;
            dialog = null;
        }
    }

    /**
     * Runs on a worker thread. Exceptions from compute are logged and shown to the user, and the
     * method then returns null, which onResult receives like a normal result.
     */
    @Override
    protected Object doInBackground(Void... args) {
        try {
            return callback.compute();
        } catch (DataException dex) {
            // Drops the progress before the error is shown, so the wait dialog does not remain
            // over the message.
            releaseProgress();
            BaseApplication.getLogger().logException(Level.SEVERE, dex.getMessage(), dex);
            AndroBaseApp.getProvider().showFailure(activityRef.get(), R.string.app_databaseCommunicationProblem);
        } catch (Throwable ex) {
            releaseProgress();
            BaseApplication.getLogger().logException(Level.SEVERE, ex.getMessage(), ex);
            AndroBaseApp.getProvider().showErrorWithCause(activityRef.get(), activityRef.get().getString(R.string.alertUi_error),
                    activityRef.get().getString(R.string.app_databaseCommunicationProblem), ex);
        }
        // Reached only when an exception was caught. Callers cannot tell this null from a null
        // returned by compute.
        return null;
    }

    /**
     * <p>
     * Rozpoczyna wykonywanie przypisanego zadania. Przypisane zadanie zostanie
     * rozpoczęte wykorzystując współdzieloną pulę wątków.
     * </p>
     */
    public void startTask() {
        // Runs on the shared thread pool, not the serial default executor, so tasks may overlap.
        executeOnExecutor(THREAD_POOL_EXECUTOR, (Void) null);
    }

    @Override
    public void onPostExecute(Object result) {
        // The result is delivered while the dialog is still shown. It is released afterwards.
        callback.onResult(result);
        if (useDialog) releaseProgress();
    }

    @Override
    public void onPreExecute() {
        if (useDialog) {
            dialog = new WaitDialog(activityRef.get());
            dialog.setIndeterminate(true);
            // An indeterminate spinner that the user cannot dismiss. It closes only through
            // releaseProgress.
            dialog.setCancelable(false);
            dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progress = new ProgressDialogReporter(dialog, activityRef.get());
            progress.onMessage(activityRef.get().getString(messageResId));
            // Showing waits delayMs (500 ms) on a separate thread, so short tasks finish without
            // ever showing the dialog.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    TextUtils.sleep(delayMs);
                    if (progress != null)
                        activityRef.get().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Checked again on the UI thread because the task may have
                                // completed after the helper thread's check.
                                WaitDialog shownDialog = dialog;
                                if (progress != null && shownDialog != null)
                                    shownDialog.show();
                            }
                        });
                }
            }).start();
        }
    }

    /**
     * Interfejs musi być implementowany przez obiekty wywołujące
     * zadania asynchroniczne.
     */
    public interface LegacyCallback {

        Object compute() throws DataException;

        void onResult(Object result);
    }// interface
}
