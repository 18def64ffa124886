package pl.com.galnolix.android.androbonownik;

import android.app.Activity;
import android.os.AsyncTask;

import java.lang.ref.WeakReference;
import java.util.logging.Level;

import app.data.DataException;
import app.dialog.BaseApplication;
import app.dialog.LoadingDialog;
import app.ui.progress.DialogReporter;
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
 * BackgroundTask<Object> task = new BackgroundTask<>(activity, new BackgroundTask.Callback2<Object>() {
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
 * @param <T>
 */
public class BackgroundTask<T>  extends AsyncTask<Void, Void, T> {

    /**
     * Referencja do aktywności
     */
    private final WeakReference<Activity> activityRef;

    /**
     * Wywołania zwrotne
     */
    private final Callback2<T> callback;

    /**
     * Czy używać dialogu
     */
    private boolean useDialog = true;

    /**
     * Dialog okna dialogowego
     */
    private LoadingDialog dialog;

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
    private ResourceCallback progress;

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
    public BackgroundTask(Activity activity, Callback2<T> callback, Integer messageResId) {
        super();
        this.activityRef = new WeakReference<>(activity);
        this.callback = callback;
        if (messageResId != null) this.messageResId = messageResId;
    }

    /**
     * Runs on a worker thread. Any exception from compute is logged and shown to the user, then
     * null is returned, so onPostExecute still runs and onResult receives null.
     */
    @Override
    protected T doInBackground(Void... args) {
        try {
            return callback.compute();
        } catch (DataException dex) {
            // The progress is released before the message is reported, so the loading dialog is
            // dropped before the error is shown.
            releaseProgress();
            BaseApplication.getLogger().logException(Level.SEVERE, dex.getMessage(), dex);
            AndroBaseApp.getProvider().showFailure(activityRef.get(), R.string.app_databaseCommunicationProblem);
        } catch (Throwable ex) {
            releaseProgress();
            BaseApplication.getLogger().logException(Level.SEVERE, ex.getMessage(), ex);
            AndroBaseApp.getProvider().showErrorWithCause(activityRef.get(), activityRef.get().getString(R.string.alertUi_error),
                    activityRef.get().getString(R.string.app_databaseCommunicationProblem), ex);
        }
        // Reached only after a caught exception. A null result can therefore mean failure as well
        // as a null returned by compute.
        return null;
    }

    /**
     * <p>
     * Rozpoczyna wykonywanie przypisanego zadania. Przypisane zadanie zostanie
     * rozpoczęte wykorzystując współdzieloną pulę wątków.
     * </p>
     */
    public void startTask() {
        // Uses the shared pool rather than the default serial executor, so several tasks may run
        // at the same time.
        executeOnExecutor(THREAD_POOL_EXECUTOR, (Void) null);
    }

    /**
     * Does nothing if called twice, because progress is cleared. A null progress also tells the
     * delayed show in onPreExecute not to show the dialog.
     */
    public void releaseProgress() {
        if (progress != null) {
            progress.release();
            progress = null;
            dialog = null;
        }
    }

    @Override
    public void onPostExecute(T result) {
        callback.onResult(result);
        // onResult runs before the dialog is released, so the dialog stays up while the callback
        // executes.
        if (useDialog) releaseProgress();
    }

    @Override
    public void onPreExecute() {
        // Called on the UI thread before the dialog is created.
        callback.onStart(BackgroundTask.this);
        if (useDialog) {
            dialog = new LoadingDialog(activityRef.get());
            dialog.setDelay(200);
            progress = new DialogReporter(dialog, activityRef.get());
            progress.onMessage(activityRef.get().getString(messageResId));
            // The dialog is shown only after delayMs (500 ms) on a helper thread. If the task
            // finishes sooner, progress is already null and the dialog never appears.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    TextUtils.sleep(delayMs);
                    if (progress != null)
                        activityRef.get().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Checked again on the UI thread, because the task may finish
                                // between the helper thread's check and this runnable.
                                if (progress != null)
                                    dialog.showWithDelay(activityRef.get());
                            }
                        });
                }
            }).start();
        }
    }

    /**
     * Interfejs musi być implementowany przez obiekty wywołujące
     * zadania asynchroniczne.
     *
     * @param <T>
     */
    public interface Callback2<T> {

        default void onStart(BackgroundTask<T> task) {}

        T compute() throws DataException;

        void onResult(T result);
    }
}
