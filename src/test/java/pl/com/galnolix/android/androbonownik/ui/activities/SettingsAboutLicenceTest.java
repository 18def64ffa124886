package pl.com.galnolix.android.androbonownik.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.Manifest;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import app.datetime.DateUtils;
import pl.com.galnolix.android.androbonownik.AppTestSupport;
import pl.com.galnolix.android.androbonownik.R;
import pl.com.galnolix.android.androbonownik.TAppAndroBiller;

/** Settings pages, About, licence registration and exit, each from BaseActivity's drawer. */
@RunWith(RobolectricTestRunner.class)
public class SettingsAboutLicenceTest {

    private BaseActivity activity;

    @Before
    public void setUp() throws Exception {
        activity = AppTestSupport.startWithServer();
    }

    @After
    public void tearDown() {
        AppTestSupport.stopServer();
    }

    private Activity openFromDrawer(int itemId, Class<? extends Activity> type) {
        while (shadowOf(activity).getNextStartedActivity() != null) ;
        AppTestSupport.selectDrawerItem(activity, itemId);
        Intent next = shadowOf(activity).getNextStartedActivity();
        return Robolectric.buildActivity(type, next).setup().get();
    }

    /** Opens a settings page by a tap on its header. */
    private static PreferenceFragment page(PreferencesActivity headers, int position) {
        shadowOf(headers.getListView()).performItemClick(position);
        AppTestSupport.idle();
        java.util.List<android.app.Fragment> pages = headers.getFragmentManager().getFragments();
        return (PreferenceFragment) pages.get(pages.size() - 1);
    }

    /** Taps a preference as the list does (PreferenceScreen.onItemClick at its adapter position). */
    private static void tap(PreferenceFragment page, String key) {
        PreferenceScreen screen = page.getPreferenceScreen();
        ListAdapter adapter = screen.getRootAdapter();
        Preference preference = page.findPreference(key);
        for (int i = 0; i < adapter.getCount(); i++)
            if (adapter.getItem(i) == preference) screen.onItemClick(null, null, i, 0);
        AppTestSupport.idle();
    }

    @Test
    public void settingsPagesOpenAndSave() throws Exception {
        PreferencesActivity headers = (PreferencesActivity) openFromDrawer(R.id.menu_settings, PreferencesActivity.class);
        SharedPreferences prefs = TAppAndroBiller.getInstance().getDefaultPrefs();

        assertTrue(page(headers, 0).findPreference("pl.com.galnolix.android.androbiller.loginMode") != null);
        assertTrue(page(headers, 2).findPreference("pl.com.galnolix.android.androbiller.itemsViewType") != null);

        // Sync: hiding lists on the POS is also written to the database configuration.
        PreferenceFragment sync = page(headers, 1);
        tap(sync, "syncList_HideOnPos");
        AppTestSupport.waitFor(() -> {
            try {
                return "false".equals(TAppAndroBiller.getInstance().getDatabase().getConfigValue("AndroBiller", "HideOnPos"));
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        assertFalse(prefs.getBoolean("syncList_HideOnPos", true));
        // Fiscal kitchen sending switched on: leaving the page reloads the kitchen printer.
        tap(sync, "pl.com.galnolix.android.androbiller.kitchenFiscalActive");
        assertTrue(prefs.getBoolean("pl.com.galnolix.android.androbiller.kitchenFiscalActive", false));
        assertEquals(null, TAppAndroBiller.getInstance().getKitchenPrinter());

        // Database: the POS numbers come from the database; the chosen one is saved.
        PreferenceFragment database = page(headers, 3);
        assertTrue(TAppAndroBiller.getInstance().getKitchenPrinter() != null);
        for (Thread restart : Thread.getAllStackTraces().keySet()) // and restarts sync: let it end here
            if (restart.getName().equals("RestartService")) restart.join(AppTestSupport.TIMEOUT_MS);
        tap(database, AppTestSupport.POS_NO);
        AppTestSupport.answerDialog(); // reminder: each device needs its own POS number
        AlertDialog list = null;
        for (Dialog dialog : ShadowDialog.getShownDialogs())
            if (dialog instanceof AlertDialog) list = (AlertDialog) dialog;
        assertEquals(2, list.getListView().getCount());
        shadowOf(list.getListView()).performItemClick(1);
        AppTestSupport.idleAndAnswer();
        assertEquals("2", prefs.getString(AppTestSupport.POS_NO, null));
        assertTrue(AppTestSupport.messages.toString(), AppTestSupport.messages.contains(
                activity.getString(R.string.pl_com_galnolix_android_androbiller_posNo_restart_app_remind)));
    }

    /** The images folder asks for its permission and is enabled once the answer grants it. */
    @Test
    public void imagesFolderEnabledOnceGranted() throws Exception {
        PreferencesActivity headers = (PreferencesActivity) openFromDrawer(R.id.menu_settings, PreferencesActivity.class);
        while (shadowOf(headers).getNextStartedActivity() != null) ;
        PreferenceFragment ui = page(headers, 2);
        Preference folder = ui.findPreference("pl.com.galnolix.android.androbiller.imagesCatalog");
        assertFalse(folder.isEnabled());
        Intent request = shadowOf(headers).getNextStartedActivity();
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, request.getAction());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
        shadowOf(headers).receiveResult(request, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, new String[]{Manifest.permission.READ_MEDIA_IMAGES})
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[]{PackageManager.PERMISSION_GRANTED}));
        assertTrue(folder.isEnabled());
    }

    @Test
    public void aboutShowsRowsAndLicences() throws Exception {
        Activity about = openFromDrawer(R.id.menu_about, AboutAppBonownikActivity.class);
        assertEquals("DEMO", ((TextView) about.findViewById(R.id.about_tvAppSerialNo)).getText().toString());
        String installed = ((TextView) about.findViewById(R.id.about_tvAppInstallDate)).getText().toString();
        assertEquals(DateUtils.now().format2("yyyy-MM-dd"), installed.substring(0, 10));
        // A fresh install runs in its 30-day trial.
        assertEquals(DateUtils.fromMillis(System.currentTimeMillis() + 30L * 24 * 3600 * 1000).format2("yyyy-MM-dd"),
                ((TextView) about.findViewById(R.id.about_tvAppDemoDate)).getText().toString().substring(0, 10));
        assertTrue(((TextView) about.findViewById(R.id.about_tvDeviceID)).getText().toString().startsWith("ID: "));

        shadowOf(about).clickMenuItem(453463);
        Dialog licences = ShadowDialog.getLatestDialog();
        assertTrue(licences.isShowing());
        assertTrue(((TextView) licences.findViewById(android.R.id.message)).getText().toString().contains("Picasso"));
    }

    @Test
    public void registrationWithMadeUpKeyFails() throws Exception {
        AppTestSupport.selectDrawerItem(activity, R.id.menu_serial);
        String failure = activity.getString(R.string.serialKeyInvalid);
        AppTestSupport.waitFor(() -> {
            Dialog dialog = AppTestSupport.shownDialog();
            EditText key = dialog == null ? null : AppTestSupport.findView(dialog.getWindow().getDecorView(), EditText.class);
            if (key != null && key.length() == 0) key.setText("ABCD1234EFGH5678IJKL9012");
            AppTestSupport.answerDialog();
            return AppTestSupport.messages.contains(failure);
        });
        assertFalse(TAppAndroBiller.getInstance().getLicense().isLicensed());
    }

    /** Exit needs the AppExit authority; with it, a confirmed exit resets the start state and ends the process. */
    @Test
    public void exitNeedsAppExitAuthority() throws Exception {
        SharedPreferences prefs = TAppAndroBiller.getInstance().getDefaultPrefs();
        prefs.edit().putStringSet("pl.com.galnolix.android.androbiller.authorities",
                new java.util.HashSet<>(java.util.Collections.singletonList("ReceiptItemStorno"))).commit();
        AppTestSupport.selectDrawerItem(activity, R.id.menu_exit);
        AppTestSupport.idleAndAnswer();
        assertTrue(AppTestSupport.messages.contains(activity.getString(R.string.noPermissionToExitApp)));
        assertTrue(TAppAndroBiller.getInstance().isInitialized());

        prefs.edit().remove("pl.com.galnolix.android.androbiller.authorities").commit();
        final Integer[] status = new Integer[1];
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(java.security.Permission perm) {
            }

            @Override
            public void checkExit(int code) {
                status[0] = code;
                throw new SecurityException("exit " + code);
            }
        });
        try {
            AppTestSupport.selectDrawerItem(activity, R.id.menu_exit);
            AppTestSupport.waitAnswering(() -> status[0] != null);
        } finally {
            System.setSecurityManager(null);
        }
        assertEquals(0, status[0].intValue());
        assertTrue(AppTestSupport.messages.contains(activity.getString(R.string.app_wannaCloseApp)));
        assertTrue(activity.isFinishing());
        assertFalse(TAppAndroBiller.getInstance().isInitialized());
    }
}
