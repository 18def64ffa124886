package pl.com.galnolix.android.androbonownik.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.os.Environment;
import android.os.Process;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import com.github.angads25.filepicker.view.FilePickerDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowProcess;

import java.io.File;
import java.util.Collections;

import pl.com.galnolix.android.androbonownik.AppTestSupport;
import pl.com.galnolix.android.androbonownik.R;
import pl.com.galnolix.android.androbonownik.TAppAndroBiller;

/** Drawer "Backup" / "Restore": SD-card folder round trip, the restore's folder rules, and the server path. */
@RunWith(RobolectricTestRunner.class)
public class BackupRestoreTest {

    private BaseActivity activity;
    private File volume;

    @Before
    public void setUp() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES,
                Manifest.permission.READ_EXTERNAL_STORAGE);
        activity = AppTestSupport.startWithServer();
        volume = RuntimeEnvironment.getApplication().getExternalFilesDirs(null)[0];
        ShadowEnvironment.setExternalStorageState(volume, Environment.MEDIA_MOUNTED);
    }

    @After
    public void tearDown() {
        AppTestSupport.stopServer();
    }

    private static boolean said(String text) {
        for (String m : AppTestSupport.messages) if (m.contains(text)) return true;
        return false;
    }

    /** Drawer item, then the dialog's choice: 0 SD card, 1 server. */
    private void choose(int menuId, int which) {
        while (AppTestSupport.answerDialog()) AppTestSupport.idle();
        AppTestSupport.selectDrawerItem(activity, menuId);
        AppTestSupport.idle();
        ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        items.performItemClick(items.getChildAt(which), which, which);
        AppTestSupport.idle();
    }

    /** Restore from the SD card: the volume, then the folder ticked in the file picker. */
    private void restoreFrom(File folder) {
        choose(R.id.menu_recovery, 0);
        AppTestSupport.tap(ShadowDialog.getLatestDialog().findViewById(R.id.lt_dialogSelection_ListView), 0);
        FilePickerDialog picker = (FilePickerDialog) ShadowDialog.getLatestDialog();
        picker.markFiles(Collections.singletonList(folder.getAbsolutePath()));
        picker.findViewById(com.github.angads25.filepicker.R.id.select).performClick();
        AppTestSupport.idle();
    }

    private static String marker() throws Exception {
        return TAppAndroBiller.getInstance().getDatabase2().getConfigValue("Test", "Marker");
    }

    @Test
    public void sdCardBackupAndRestoreRoundTripTheDatabase() throws Exception {
        TAppAndroBiller.getInstance().getDatabase2().setConfigValue("Test", "Marker", "before");
        choose(R.id.menu_backup, 0);
        AppTestSupport.tap(ShadowDialog.getLatestDialog().findViewById(R.id.lt_dialogSelection_ListView), 0);
        AppTestSupport.waitAnswering(() -> said(activity.getString(R.string.msg_export_finished)));
        File[] backups = new File(volume, "Backup").listFiles();
        assertEquals(1, backups.length);
        assertTrue(new File(backups[0], "AndroBiller.db").exists());
        assertTrue(new File(backups[0], "archiveLog.zip").exists());
        assertTrue(new File(backups[0], "pl.com.galnolix.android.androbonownik_preferences.xml").exists());

        TAppAndroBiller.getInstance().getDatabase2().setConfigValue("Test", "Marker", "after");
        assertEquals("after", marker());
        restoreFrom(backups[0]);
        AppTestSupport.waitAnswering(() -> ShadowProcess.wasKilled(Process.myPid()));
        assertTrue(said(activity.getString(R.string.msg_import_done)));

        // the new process: the Application starts again, then the activity the alarm opens
        TAppAndroBiller.getInstance().onCreate();
        AppTestSupport.start(AppTestSupport.server.getPort(), "1");
        assertEquals("before", marker());
    }

    @Test
    public void restoreTakesOnlyBackupFoldersHoldingTheDatabase() throws Exception {
        File other = new File(volume, "Backup/other");
        File empty = new File(volume, "Backup/bkp_2020-01-01_000000");
        assertTrue(other.mkdirs() && empty.mkdirs());
        File tmp = new File(activity.getApplicationInfo().dataDir, "databases/AndroBiller.tmp");

        restoreFrom(other);
        assertFalse(ShadowDialog.getLatestDialog() instanceof android.app.ProgressDialog);

        restoreFrom(empty);
        AppTestSupport.waitAnswering(() -> said(activity.getString(R.string.error_missing_file)));
        assertFalse(tmp.exists());
    }

    @Test
    public void serverBackupAndRestoreEndInTheirFailureMessages() throws Exception {
        choose(R.id.menu_backup, 1);
        AppTestSupport.waitAnswering(() -> said(activity.getString(R.string.error_archive)));

        choose(R.id.menu_recovery, 1);
        AppTestSupport.waitAnswering(() -> {
            Dialog d = ShadowDialog.getLatestDialog();
            if (d instanceof android.app.AlertDialog && ((android.app.AlertDialog) d).getListView() != null
                    && ((android.app.AlertDialog) d).getListView().getCount() == 2) {
                ListView l = ((android.app.AlertDialog) d).getListView();
                l.performItemClick(l.getChildAt(0), 0, 0);
            }
            return said(activity.getString(R.string.error_restore));
        });
    }
}
