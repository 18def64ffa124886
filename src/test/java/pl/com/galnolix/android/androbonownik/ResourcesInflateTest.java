package pl.com.galnolix.android.androbonownik;

import android.app.Application;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.widget.FrameLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.menu.MenuBuilder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Inflates every layout and menu of src/main/res and the preference screens, without starting the
 * application itself.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ResourcesInflateTest {

    public static class ThemedActivity extends AppCompatActivity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            setTheme(R.style.AppTheme_NoActionBar);
            super.onCreate(savedInstanceState);
        }
    }

    public static class SettingsActivity extends PreferenceActivity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            setTheme(R.style.AppTheme);
            super.onCreate(savedInstanceState);
        }
    }

    @Test
    public void layoutsAndMenusInflate() throws Exception {
        ThemedActivity activity = Robolectric.buildActivity(ThemedActivity.class).setup().get();
        List<String> failed = new ArrayList<>();
        for (Field field : R.layout.class.getFields()) {
            if (!new File("src/main/res/layout/" + field.getName() + ".xml").exists()) continue;
            try {
                LayoutInflater.from(activity).inflate(field.getInt(null), new FrameLayout(activity), false);
            } catch (Throwable t) {
                failed.add(field.getName() + ": " + t);
            }
        }
        for (Field field : R.menu.class.getFields()) {
            if (!new File("src/main/res/menu/" + field.getName() + ".xml").exists()) continue;
            try {
                Menu menu = new MenuBuilder(activity);
                activity.getMenuInflater().inflate(field.getInt(null), menu);
            } catch (Throwable t) {
                failed.add("menu " + field.getName() + ": " + t);
            }
        }
        assertTrue(failed.toString(), failed.isEmpty());
    }

    @SuppressWarnings("deprecation")
    @Test
    public void preferencesInflate() {
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        for (int id : new int[]{R.xml.pref_general, R.xml.pref_sync, R.xml.pref_interface, R.xml.pref_database})
            activity.addPreferencesFromResource(id);
        String[] keys = {"general_app", "pl.com.galnolix.android.androbiller.runningnotification",
                "pl.com.galnolix.android.androbiller.tableCustomNumbers", "pl.com.galnolix.android.androbiller.tableFirstNumber",
                "pl.com.galnolix.android.androbiller.loginMode", "pl.com.galnolix.android.androbiller.priceLevel",
                "pl.com.galnolix.android.androbiller.kitchenActive", "pl.com.galnolix.android.androbiller.kitchenAutoSendFreeze",
                "pl.com.galnolix.android.androbiller.kitchenAutoSendFreezeAsk", "pl.com.galnolix.android.androbiller.kitchenFiscalActive",
                "pl.com.galnolix.android.androbiller.kitchenFiscalPrinter", "pl.com.galnolix.android.androbiller.kitchenServers",
                "pl.com.galnolix.android.androbiller.printChangesAfterWeightUpdate", "syncList_Active", "syncList_HideOnPos",
                "syncList_PeriodSec", "syncReceipt_PeriodSec", "syncKitchen_PeriodSec",
                "pl.com.galnolix.android.androbiller.imagesCatalog", "pl.com.galnolix.android.androbiller.itemsViewType",
                "pl.com.galnolix.android.db.dbase.rest.host", "pl.com.galnolix.android.androbiller",
                "pl.com.galnolix.android.androbiller.restConnectionTest",
                "pl.com.galnolix.android.androbiller.database.operations.import.all"};
        List<String> missing = new ArrayList<>();
        for (String key : keys)
            if (activity.findPreference(key) == null) missing.add(key);
        assertTrue(missing.toString(), missing.isEmpty());

        List<PreferenceActivity.Header> headers = new ArrayList<>();
        activity.loadHeadersFromResource(R.xml.pref_headers, headers);
        assertEquals(4, headers.size());
    }
}
