package pl.com.galnolix.android.ksmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;
import android.widget.TextView;

import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import pl.com.galnolix.android.androbonownik.AppTestSupport;
import pl.com.galnolix.android.androbonownik.R;
import pl.com.galnolix.android.androbonownik.TAppAndroBiller;

@RunWith(RobolectricTestRunner.class)
public class TKsManagerMainActivityTest {

    /** Two tabs; the first page is the module list (header + four modules) with the fiscal date from the Config table. */
    @Test
    public void opensWithModuleListAndTwoTabs() throws Exception {
        try {
            AppTestSupport.startWithServer();
            TAppAndroBiller.getInstance().getDatabase2().setConfigValue("FiscalModule", "FiscalizationDateAndNIP_UniqueNo", "2026-01-02 1234567890");

            TKsManagerMainActivity activity = Robolectric.buildActivity(TKsManagerMainActivity.class).setup().visible().get();
            AppTestSupport.idle();

            TabLayout tabs = activity.findViewById(R.id.TABS);
            assertEquals(2, tabs.getTabCount());
            assertEquals("Zamówienia i płatności", String.valueOf(tabs.getTabAt(0).getText()));
            assertEquals("Dane", String.valueOf(tabs.getTabAt(1).getText()));

            ListView list = activity.findViewById(R.id.LIST);
            assertEquals(5, list.getAdapter().getCount());
            assertEquals("2026-01-02 1234567890", String.valueOf(((TextView) activity.findViewById(R.id.FISCAL_DATE)).getText()));

            activity.findViewById(R.id.ORDER_BUTTON).performClick();
            assertEquals(activity.getString(R.string.SELECT_MODULE_WARNING), ShadowToast.getTextOfLatestToast());
            list.getAdapter().getView(2, null, list).performClick();
            assertTrue(((TextView) activity.findViewById(R.id.TOTAL)).getText().toString().contains("22"));
        } finally {
            AppTestSupport.stopServer();
        }
    }
}
