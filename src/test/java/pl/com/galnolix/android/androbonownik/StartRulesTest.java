package pl.com.galnolix.android.androbonownik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import pl.com.galnolix.android.androbonownik.ui.activities.BaseActivity;
import pl.com.galnolix.android.androbonownik.ui.activities.PreferencesActivity;

/**
 * Starts that TAppAndroBiller.initialize refuses: an expired trial, and a POS number that the
 * database's POS list does not hold (a fresh install keeps the pref's "0" until one is chosen in
 * the settings). The start screen then leads to the settings.
 */
@RunWith(RobolectricTestRunner.class)
public class StartRulesTest {

    private static void assertRefused(BaseActivity activity, int messageId) {
        assertTrue(TAppAndroBiller.getInstance().isInitDone());
        assertFalse(TAppAndroBiller.getInstance().isInitialized());
        assertTrue(AppTestSupport.messages.toString(),
                AppTestSupport.messages.get(0).contains(activity.getString(messageId)));
        TextView click = activity.findViewById(R.id.main_tvClick);
        assertEquals(activity.getString(R.string.fragment_main_clickConfig), click.getText().toString());
    }

    @Test
    public void expiredTrialRefusesToStart() {
        BaseActivity activity = AppTestSupport.start(BaseActivity.class, 0, "1",
                System.currentTimeMillis() - 31L * 24 * 3600 * 1000);
        assertRefused(activity, R.string.trial_expired);
    }

    @Test
    public void posNumberNotInDatabaseRefusesAndLeadsToSettings() {
        BaseActivity activity = AppTestSupport.start(0, "0");
        assertRefused(activity, R.string.app_badPosNo3);
        activity.findViewById(R.id.mainLayout).performClick();
        assertEquals(PreferencesActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
