package pl.com.galnolix.android.androbonownik;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.BackOfficeServer;

/**
 * The start command of the README: `mvn -q test -Dtest=RunApp -Dsurefire.failIfNoSpecifiedTests=false`.
 * Robolectric creates the application named in the manifest; this starts the manifest's launcher
 * activity as a fresh install, with the REST host pointed at the back-office stand-in on this
 * machine and POS number 1 (the demo data's first biller), and prints the start screen's visible
 * texts and the messages shown on the way.
 */
@RunWith(RobolectricTestRunner.class)
public class RunApp {

    @Test
    public void run() throws Exception {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(launcher, 0).get(0);
        BackOfficeServer server = new BackOfficeServer(0).start();
        try {
            Activity activity = AppTestSupport.start(Class.forName(info.activityInfo.name).asSubclass(Activity.class), server.getPort(), "1");
            System.out.println("Application: " + RuntimeEnvironment.getApplication().getClass().getName()
                    + ", launcher: " + info.activityInfo.name + ", REST host: 127.0.0.1:" + server.getPort());
            for (String message : AppTestSupport.messages) System.out.println("Message: " + message);
            System.out.println("Start screen:");
            print(activity.getWindow().getDecorView());
        } finally {
            server.stop();
        }
    }

    private static void print(View view) {
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0)
            System.out.println("  " + ((TextView) view).getText());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
    }
}
