package pl.com.galnolix.receiptexport;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.dialog.BaseApplication;
import app.dialog.PrefsStore;
import pl.com.galnolix.android.androbonownik.AppTestSupport;
import pl.com.galnolix.android.androbonownik.R;
import pl.com.galnolix.android.androbonownik.TAppAndroBiller;

@RunWith(RobolectricTestRunner.class)
public class NielsenInfoActivityTest {

    /** A registered terminal: the address and diagnostic rows come from the Config table, the counters from a worker thread. */
    @Test
    public void opensWithExportStatus() throws Exception {
        try {
            AppTestSupport.startWithServer();
            PrefsStore prefs = BaseApplication.getInstance().getPrefs();
            prefs.putBoolean("TPK", "Enabled", true);
            prefs.putBoolean("TPK", "Registered", true);
            prefs.putString("TPK", "RegistrationDate", "2026-01-02 10:00:00");
            prefs.apply();
            String[][] config = {{"FullName", "Sklep"}, {"Street", "Polna"}, {"Building", "5"}, {"Local", "2"},
                    {"City", "Kraków"}, {"PostalCode", "30-001"}, {"DiagnosticExportDate", "2026-02-03"}};
            for (String[] c : config)
                TAppAndroBiller.getInstance().getDatabase2().setConfigValue("TPK", c[0], c[1]);

            NielsenInfoActivity activity = Robolectric.buildActivity(NielsenInfoActivity.class).setup().get();
            AppTestSupport.waitFor(() -> activity.findViewById(R.id.progress_bar).getVisibility() == View.GONE);

            assertEquals(activity.getString(R.string.enabled), text(activity, R.id.enabled_status));
            assertEquals(activity.getString(R.string.registered), text(activity, R.id.registered_status));
            assertEquals("2026-01-02 10:00:00", text(activity, R.id.registration_date));
            assertEquals("Sklep\nPolna 5/2\n30-001 Kraków", text(activity, R.id.shop_address));
            assertEquals(View.GONE, activity.findViewById(R.id.fiscal_address).getVisibility());
            assertEquals("0", text(activity, R.id.receipt_count));
            assertEquals("2026-02-03", text(activity, R.id.diagnostic_date));
            assertEquals(View.GONE, activity.findViewById(R.id.progress_label).getVisibility());
        } finally {
            AppTestSupport.stopServer();
        }
    }

    private static String text(NielsenInfoActivity activity, int id) {
        return String.valueOf(((TextView) activity.findViewById(id)).getText());
    }
}
