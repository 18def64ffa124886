/*
 * Non-cancelable, title-less loading dialog with a transparent background and a message line,
 * shown at once or after a delay. showWithDelay sleeps on a background thread and then posts
 * showNow to the UI thread; the dismissed flag, set by dismiss and cleared at the start of
 * showWithDelay, keeps the dialog from appearing if it was dismissed meanwhile. The title feature
 * and layout are applied only on the first show, since window features cannot be requested after
 * content is set.
 */
package app.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.Window;
import android.widget.TextView;

import pl.com.galnolix.android.androbonownik.R;
import app.util.TextUtils;

public class LoadingDialog extends Dialog {
    /**
     * 0 shows at once; any other value waits that many milliseconds first.
     */
    private int delayMillis = 0;
    private boolean dismissed = false;
    private boolean contentSet = false;
    private TextView messageView;

    public LoadingDialog(Activity context) {
        super(context);
    }

    public void setDelay(int millis) {
        this.delayMillis = millis;
    }

    @Override
    public void dismiss() {
        dismissed = true;
        super.dismiss();
    }

    /**
     * Has no effect until onCreate has found the message view.
     */
    public void setMessage(String message) {
        if (messageView != null) messageView.setText(message);
    }

    public void showWithDelay(final Activity activity) {
        dismissed = false;
        if (delayMillis == 0)
            showNow();
        else
            new Thread(new Runnable() {
                @Override
                public void run() {
                    TextUtils.sleep(delayMillis);

                    // Checked here and again on the UI thread, because dismiss may run between
                    // posting and execution.
                    if (!dismissed) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (dismissed) return;

                                showNow();
                            }
                        });
                    }
                }
            }).start();
    }

    /**
     * Same setup as show but without the full-screen step for dedicated terminals.
     */
    private void showNow() {
        if (!contentSet) requestWindowFeature(Window.FEATURE_NO_TITLE);
        if (getWindow() != null) {
            getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        if (!contentSet) setContentView(R.layout.loading_dialog);
        contentSet = true;
        setCancelable(false);
        super.show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without a window the message view stays null and setMessage does nothing.
        if (getWindow() == null) return;

        messageView = (TextView) getWindow().findViewById(R.id.loading_message);

        messageView.setTextColor(getContext().getResources().getColor(android.R.color.white));
    }

    @Override
    public void show() {
        if (!contentSet) requestWindowFeature(Window.FEATURE_NO_TITLE);
        if (getWindow() != null) {
            getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        if (!contentSet) setContentView(R.layout.loading_dialog);
        contentSet = true;
        setCancelable(false);
        super.show();

        if (BaseApplication.getInstance().getDeviceType().isDedicatedTerminal()
                && BaseApplication.getInstance().isSdkAtLeast(Build.VERSION_CODES.KITKAT)
                && (this.getWindow() != null)) {
            // immersive sticky full-screen: hides status and navigation bars
            this.getWindow().getDecorView()
                    .setSystemUiVisibility(5894);
        }
    }
}
