/*
 * Progress dialog that colors the platform title divider by device type and, on dedicated
 * terminals from API 19, switches its window to full-screen after showing.
 */
package app.dialog;

import android.annotation.TargetApi;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.view.View;

import app.device.PosDevice;
import pl.com.galnolix.android.androbonownik.R;

/**
 * The annotation only silences lint for API 19 calls; show still checks the SDK level before using
 * them.
 */
@TargetApi(19)
public class WaitDialog extends ProgressDialog {
    private int retries = 0;
    private boolean dismissed = false;

    public WaitDialog(Context context) {
        super(context);
    }

    @Override
    public void dismiss() {
        dismissed = true;
        super.dismiss();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The divider is looked up by its platform resource name; when it is absent the color step
        // is skipped.
        View divider = findViewById(getContext().getResources().getIdentifier("titleDivider", "id", "android"));
        PosDevice info = BaseApplication.getInstance().getDeviceType();

        // Dedicated terminals and the listed models get the accent color; all other devices get
        // the default one.
        if (info.isDedicatedTerminal() || info.getModel().isAnyOf(
                PosDevice.DeviceModel.NexGo,
                PosDevice.DeviceModel.K2Pay,
                PosDevice.DeviceModel.SunmiPortrait,
                PosDevice.DeviceModel.Pax,
                PosDevice.DeviceModel.CommonPortrait)) {

            if (divider == null) return;

            divider.setBackgroundColor(BaseApplication.getInstance().getResources().getColor(R.color.divider_accent));
        } else {
            if (divider == null) return;

            divider.setBackgroundColor(BaseApplication.getInstance().getResources().getColor(R.color.divider_default));
        }
    }

    @Override
    public void show() {
        super.show();

        if (BaseApplication.getInstance().getDeviceType().isDedicatedTerminal()
                && BaseApplication.getInstance().isSdkAtLeast(Build.VERSION_CODES.KITKAT)) {
            // immersive sticky full-screen: hides status and navigation bars
            this.getWindow().getDecorView()
                    .setSystemUiVisibility(5894);
        }
    }
}
