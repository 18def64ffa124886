/*
 * Sends ExtendedCallback events to a ProgressDialog. Progress values and messages are applied on
 * the activity's UI thread, and release dismisses the dialog there, so callbacks may come from any
 * thread.
 */
package app.ui.progress;

import android.app.Activity;
import android.app.ProgressDialog;

import resource.callback.ExtendedCallback;
import resource.callback.ResourceCallback;

public class ProgressDialogReporter implements ExtendedCallback {

    private final ProgressDialog dialog;
    private final Activity activity;

    public ProgressDialogReporter(ProgressDialog dialog, Activity activity) {
        this.dialog = dialog;
        this.activity = activity;
    }

    @Override
    public void onUpdate(ResourceCallback.UnitKind unit, final int progress) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                dialog.setProgress(progress);
            }
        });
    }

    @Override
    public void onMessage(final String message) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                dialog.setMessage(message);
            }
        });
    }

    /**
     * Exposes the activity so callers can post further work to its UI thread.
     */
    public Activity getActivity() {
        return activity;
    }

    @Override
    public void release() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                dialog.dismiss();
            }
        });
    }

}
