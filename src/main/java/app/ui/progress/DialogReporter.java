/*
 * Sends progress callbacks to a LoadingDialog. Message updates and dismissal are posted to the
 * activity's UI thread, so any thread may call them. Numeric progress updates are dropped, leaving
 * only the message on the dialog.
 */
package app.ui.progress;

import android.app.Activity;

import app.dialog.LoadingDialog;
import resource.callback.ExtendedCallback;
import resource.callback.ResourceCallback;

public class DialogReporter implements ExtendedCallback {

    private final LoadingDialog dialog;
    private final Activity activity;


    public DialogReporter(LoadingDialog dialog, Activity activity) {
        this.dialog = dialog;
        this.activity = activity;
    }

    @Override
    public void onUpdate(ResourceCallback.UnitKind k, int value){

    }

    @Override
    public void onMessage(final String msg) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                dialog.setMessage(msg);
            }
        });
    }

    public Activity getActivity() {
        return activity;
    }

    @Override
    public void release() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Dismissing a dialog whose window is no longer attached throws
                    // IllegalArgumentException; swallowing it lets release be called after the
                    // activity is gone.
                    dialog.dismiss();
                } catch (IllegalArgumentException e) {
                }
            }
        });
    }

}
