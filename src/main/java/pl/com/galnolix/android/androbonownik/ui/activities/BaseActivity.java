/*
 * Hosts the app's main screen: a toolbar with a navigation drawer over a fragment container that
 * starts with MainFragment. onCreate asks for the phone-state and then the phone-number
 * permission, one at a time, and starts initialization once both are granted; InitWaiter then
 * polls on a background thread and updates the main view on the UI thread. Drawer items lead to
 * backup and restore, log browsing and zip sharing, role-gated settings, list and receipt sync,
 * licensing and exit. freezeActiveReceipt loads the current receipt on a BackgroundTask and then
 * either saves it through TAppAndroBiller, possibly asking per product and pushing it to a kitchen
 * connection, or only sends an edit flag. Confirmation dialogs return the chosen button, so they
 * are called on worker threads that post their UI work back with runOnUiThread, and sync is paused
 * around other screens and backup operations and resumed in onResume or on completion.
 */
package pl.com.galnolix.android.androbonownik.ui.activities;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.graphics.drawable.DrawerArrowDrawable;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentManager;

import com.github.angads25.filepicker.controller.DialogSelectionListener;
import com.github.angads25.filepicker.model.DialogProperties;
import com.github.angads25.filepicker.view.FilePickerDialog;
import com.google.android.material.navigation.NavigationView;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.logging.Level;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import app.backup.BackupCallback;
import app.backup.BackupFile;
import app.data.DataException;
import app.dialog.BaseApplication;
import app.dialog.DialogHandler;
import app.gastro.set.Operator;
import app.gastro.set.OperatorProfile;
import app.gastro.set.Product;
import app.ui.progress.ProgressDialogReporter;
import app.common.CompletionListener;
import lib.core.common.app.util.StorageUtils;
import app.util.TextUtils;
import lib.core.common.utils.tools.WatchdogTask;
import resource.callback.ResourceCallback;

import pl.com.galnolix.android.androbonownik.BackgroundTask;
import pl.com.galnolix.android.androbonownik.R;
import pl.com.galnolix.android.androbonownik.TAppAndroBiller;
import pl.com.galnolix.android.androbonownik.application.AndroBaseApp;
import pl.com.galnolix.android.androbonownik.application.AppSettingsBase;
import pl.com.galnolix.android.androbonownik.gastroset.adapter.MainFragment;
import pl.com.galnolix.android.androbonownik.jsonutil.PriorityThread;
import pl.com.galnolix.android.androbonownik.kitchen.KitchenConnection;
import pl.com.galnolix.android.androbonownik.receipt.Receipt;
import pl.com.galnolix.android.androbonownik.ui.dialogs.FileChooserListener;
import pl.com.galnolix.android.androbonownik.ui.dialogs.FileListAdapter;
import pl.com.galnolix.android.androbonownik.ui.dialogs.ImageFileFilter;
import pl.com.galnolix.android.androbonownik.ui.dialogs.SelectionDialog;
import pl.com.galnolix.android.androbonownik.ui.dialogs.SelectionFragment;

public class BaseActivity extends AppCompatActivity implements
        NavigationView.OnNavigationItemSelectedListener {

    /**
     * Request codes for the permission requests below. onRequestPermissionsResult switches on
     * them, which compiles because each is a final int with a constant initializer and so counts
     * as a constant expression. The four values must stay distinct, or a result would be routed to
     * the wrong branch.
     */
    private final int phoneStateRequestCode = 1043;
    private final int phoneNumbersRequestCode = 1338;
    private final int mediaImagesRequestCode = 1340;
    private final int storageRequestCode = 1341;
    /**
     * Reference to the activity for the anonymous classes and lambdas below, where a bare this
     * would mean the inner object rather than the activity.
     */
    private final Activity activity = this;
    /**
     * Default shared preferences, assigned in onCreate after the permission requests; the drawer
     * handlers, freezeActiveReceipt, freezeAndSendReceipt and throwIfNoPermission2 read it, while
     * updateMenuForRole reads TAppAndroBiller's preferences instead.
     */
    private SharedPreferences preferences;
    private ActionBarDrawerToggle drawerToggle;
    private DrawerLayout drawerLayout;
    private NavigationView navigationView;
    /**
     * Undo label in the toolbar; setToolbarTitle hides it on every title change and showUndo or
     * restoreUndo make it visible again.
     */
    private TextView undoTextView;
    /**
     * Title that was showing when undo was offered; restoreUndo puts it back and shows the label
     * only when it is non-empty, and clearUndo empties it.
     */
    private String undoText = "";
    /**
     * True while freezeActiveReceipt has a save pending; a call made while it is set does nothing.
     * onResult clears it on the null path and in its finally block, so every outcome of the task
     * resets it.
     */
    private boolean freezing = false;

    /**
     * Shows a list dialog whose title depends on backup versus restore. Choosing local storage
     * checks the read permission for the running Android version and then opens showSdCardDialog;
     * the other entries go straight to the backup service. A BusyFlagCallback is created for each
     * service call, so sync is paused before the call and resumed when it reports back.
     */
    private void showBackupRestoreDialog(final boolean backup) {
        AlertDialog.Builder backupRecoveryDialog = new AlertDialog.Builder(this);

        backupRecoveryDialog.setTitle(backup ? R.string.menu_base_backup_question
                : R.string.menu_base_recovery_question).setItems(
                R.array.pl_com_galnolix_android_androbiller_backup_restore,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            // Every choice first sets the backup operator, before any permission
                            // check, so it is already set when the method returns early to wait
                            // for a permission.
                            TAppAndroBiller.getInstance().setBackupOperator(null, "Bonownik");
                            // Index 0 is the local-storage entry; any other index is sent to the
                            // backup service, exportData when backing up and authorize when
                            // restoring.
                            if (which == 0) {
                                // From Android 13 (API 33) the media-images permission is checked;
                                // older versions check the external-storage read permission
                                // instead.
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                                    if (ContextCompat.checkSelfPermission(BaseActivity.this, Manifest.permission.READ_MEDIA_IMAGES) != PackageManager.PERMISSION_GRANTED) {
                                        ActivityCompat.requestPermissions(
                                                BaseActivity.this,
                                                new String[]{Manifest.permission.READ_MEDIA_IMAGES},
                                                mediaImagesRequestCode);
                                        // Without the permission only the request is sent.
                                        // onRequestPermissionsResult just shows a toast for this
                                        // code, so once access is granted the user has to pick the
                                        // option again to reach the storage dialog.
                                        return;
                                    }
                                    showSdCardDialog(backup);
                                } else {
                                    if (ContextCompat.checkSelfPermission(BaseActivity.this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                                        ActivityCompat.requestPermissions(
                                                BaseActivity.this,
                                                new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                                                storageRequestCode);
                                        return;
                                    }
                                    showSdCardDialog(backup);
                                }
                            } else if (backup) {
                                TAppAndroBiller
                                        .getInstance()
                                        .getBackupService()
                                        .exportData(
                                                BaseActivity.this,
                                                null,
                                                new BusyFlagCallback());
                            } else {
                                TAppAndroBiller
                                        .getInstance()
                                        .getBackupService()
                                        .authorize(BaseActivity.this, null,
                                                null,
                                                true,
                                                new BusyFlagCallback());
                            }
                        } catch (Exception e) {
                            // Failures from the permission calls or the backup service are shown
                            // as an error dialog with the exception's message; nothing is
                            // rethrown.
                            AndroBaseApp.getProvider().showErrorText(
                                    BaseActivity.this,
                                    getString(R.string.alertUi_error),
                                    e.getMessage());
                        }
                    }
                });
        AlertDialog dialog = backupRecoveryDialog.create();
        dialog.show();
    }

    /**
     * Builds files/archiveLog.zip in the app data directory from the given list, taking only
     * entries of type ftLog whose file exists; other types and missing files are skipped. Each
     * path is joined to the data directory, so "files/log/a.log" is read from dataDir +
     * "/files/log/a.log". The archive is rewritten from scratch on every call. Any exception is
     * logged at SEVERE and the zip file is deleted.
     */
    private void archiveLogs(BackupFile[] backupFiles) {
        BaseApplication.getLogger().log(Level.INFO, getString(R.string.start_archive_log_data));
        try {
            String dataDir = getApplicationInfo().dataDir;
            // The same path is built in shareLogFiles; both must stay in step for the shared file
            // to be the one just written.
            String logZipPath = dataDir + "/files/archiveLog.zip";

            FileOutputStream dest = new FileOutputStream(logZipPath);
            try (ZipOutputStream zipOutputStream = new ZipOutputStream(new BufferedOutputStream(dest))) {
                // Files are copied in 2048-byte chunks; read returns -1 at the end of a file,
                // which ends the copy loop for that entry.
                int BUFFER = 2048;
                byte[] buffer = new byte[BUFFER];

                for (BackupFile file : backupFiles) {
                    if (file.type == BackupFile.FileType.ftLog) {
                        File logFile = new File(dataDir + "/" + file.path);
                        if (logFile.exists()) {
                            FileInputStream fi = new FileInputStream(logFile.getAbsolutePath());
                            try (BufferedInputStream inputStream = new BufferedInputStream(fi, BUFFER)) {

                                // Entry names swap .log for .txt, e.g. androbiller_a.log is stored
                                // as androbiller_a.txt. replaceAll takes a regular expression,
                                // hence the escaped dot, and it replaces every occurrence in the
                                // name, not just a trailing one.
                                ZipEntry entry = new ZipEntry(logFile.getName().replaceAll("\\.log", ".txt"));
                                zipOutputStream.putNextEntry(entry);
                                int count;
                                while ((count = inputStream.read(buffer, 0, BUFFER)) != -1) {
                                    zipOutputStream.write(buffer, 0, count);
                                }
                            }
                        }
                    }
                }
            }
            BaseApplication.getLogger().log(Level.INFO, getString(R.string.archive_log_data_completed));
        } catch (Exception e) {
            BaseApplication.getLogger().log(Level.SEVERE, e.getMessage());
            // Removes whatever part of the archive was written before the failure.
            new File(getApplicationInfo().dataDir + "/files/archiveLog.zip").delete();
        }
    }

    /**
     * Lists the mounted storage volumes in a SelectionDialog, each with its path and free space,
     * and passes the same volume list to SdCardItemListener so the pressed index maps back to a
     * volume. With no volumes a warning is shown and no dialog opens.
     */
    private void showSdCardDialog(final boolean save) {
        List<StorageUtils.StorageVolume> cards = StorageUtils.getStorageVolumes();
        if (cards.isEmpty()) {
            AndroBaseApp.getProvider().showWarning(BaseActivity.this,
                    R.string.menu_base_dbListsNoSDCardsMounted);
            return;
        }

        List<SelectionDialog.Item> itemList = new ArrayList<SelectionDialog.Item>();
        for (StorageUtils.StorageVolume card : cards) {
            String path = card.path;
            // App-specific paths are cut back to the volume root for display, e.g.
            // /storage/sd/Android/data/app/files is shown as /storage/sd; the listener still gets
            // the untrimmed card.path.
            int androidPathIndex = path.indexOf("/Android/data");
            if (androidPathIndex >= 0)
                path = path.substring(0, androidPathIndex);
            // Removable volumes get their own icon; the label is the path, then on a second line
            // the formatted free space followed by a caption.
            itemList.add(new SelectionDialog.Item(
                    card.removable ? R.drawable.icon_sdcard_removable_48_dark
                            : R.drawable.icon_sdcard_48_dark, String.format(
                    "%s\n%s %s", path, TextUtils.formatFileSize(card.freeSpace),
                    getString(R.string.menu_base_dbListsFree))));
        }

        // The third argument is true for an even number of volumes, e.g. two volumes give true and
        // three give false.
        SelectionDialog dialog = new SelectionDialog(BaseActivity.this,
                getString(save ? R.string.menu_base_dbListsSelectSDCardToSave
                        : R.string.menu_base_dbListsSelectSDCardToRestore),
                cards.size() % 2 == 0, new SdCardItemListener(cards, save),
                itemList.toArray(new SelectionDialog.Item[0]));

        dialog.show();
    }

    /**
     * Tells whether the directory holds an entry named exactly appinfo.xml. The name filter makes
     * list return only matching names, so a length above zero means the file is there.
     */
    private boolean hasAppInfo(File directory) {
        String[] result = directory.list(new FilenameFilter() {
            @Override
            public boolean accept(File file, String s) {
                return s.equals("appinfo.xml");
            }
        });
        return result.length > 0;
    }

    /**
     * Shows an indeterminate, non-cancellable spinner and asks for confirmation on a new thread,
     * since showConfirm returns the chosen button and so waits for the user. On YES the app's init
     * state is reset, the activity finished and the process ended with System.exit(0); on any
     * other answer the spinner is released in finally and the app keeps running.
     */
    private void exitApp() {
        final ProgressDialog progressDialog = new ProgressDialog(activity);
        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(false);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.show();
        final ProgressDialogReporter reporter = new ProgressDialogReporter(progressDialog, activity);

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    DialogHandler.ButtonResult choice = AndroBaseApp.getProvider()
                            .showConfirm(activity, R.string.menu_base_exit, R.string.app_wannaCloseApp, false);
                    if (choice == DialogHandler.ButtonResult.YES) {
                        reporter.onMessage(getString(R.string.app_closing));
                        TAppAndroBiller.getInstance().resetInitState();
                        finish();
                        System.exit(0);
                    }
                } catch (Exception e) {
                    BaseApplication.getLogger().log(Level.SEVERE,
                            "Blad podczas zamykania aplikacji: " + e.getMessage());
                } finally {
                    reporter.release();
                }
            }
        }).start();
    }

    /**
     * Starts InitWaiter on its own named thread before asking the application to show setup, so
     * the waiter is already polling isInitDone while setup runs. Reached from onCreate when both
     * phone permissions are already held, or from onRequestPermissionsResult once they are
     * granted.
     */
    private void startInitialization() {
        Thread initThread = new Thread(new InitWaiter(), "BaseActivity.WaitForInitialization");
        initThread.start();

        BaseApplication.getInstance().showSetup(this);
    }

    /**
     * Runs on the UI thread after confirmLogOff gets YES. BaseActivity.super.onBackPressed calls
     * the inherited back handling and skips this class's override, which with one back-stack entry
     * would only ask again.
     */
    private void logOffNow() {
        navigationView.getMenu().findItem(R.id.menu_log_out).setVisible(false);
        clearLoggedOperator();
        BaseActivity.super.onBackPressed();
    }

    /**
     * Logs the operator out by setting the current catalog to null, blanks the name and role in
     * the drawer header, then recomputes menu visibility; with no one logged in, updateMenuForRole
     * hides the restricted items unless the login mode is List without password. Errors from the
     * menu update are logged at WARNING, so clearing still completes.
     */
    private void clearLoggedOperator() {
        TAppAndroBiller.getInstance().setCurrentCatalog(null);
        ((TextView) navigationView.getHeaderView(0).findViewById(R.id.loggedUser)).setText("");
        ((TextView) navigationView.getHeaderView(0).findViewById(R.id.userRole)).setText("");
        try {
            updateMenuForRole();
        } catch (Exception e) {
            BaseApplication.getLogger().logException(Level.WARNING, e.getMessage(), e);
        }
    }

    /**
     * Runs on a worker thread started by onBackPressed, since showConfirm waits for the answer; on
     * YES the view changes are posted to the UI thread.
     */
    private void confirmLogOff() {
        DialogHandler.ButtonResult choice = AndroBaseApp.getProvider().showConfirm(
                activity,
                R.string.base_activity_logoff_caption,
                R.string.base_activity_logoff_hint,
                false
        );
        if (choice == DialogHandler.ButtonResult.YES)
            activity.runOnUiThread(this::logOffNow);
    }

    /**
     * Hides the log-out item, clears the operator and pops back to the first back-stack entry
     * inclusive, which removes every stacked fragment. E.g. with three entries all three are
     * popped and the MainFragment from onCreate, which was never on the back stack, stays. With an
     * empty stack only the hiding and clearing happen.
     */
    private void closeTopFragment(MenuItem item) {
        item.setVisible(false);
        clearLoggedOperator();
        int count = getSupportFragmentManager().getBackStackEntryCount();
        if (count > 0) {
            FragmentManager.BackStackEntry entry = getSupportFragmentManager().getBackStackEntryAt(0);
            getSupportFragmentManager().popBackStack(entry.getId(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
    }

    /**
     * Worker-thread path for the drawer's log-out item: it waits 300 ms through TextUtils.sleep,
     * asks for confirmation, and on YES posts closeTopFragment for the pressed item to the UI
     * thread.
     */
    private void confirmCloseFragment(MenuItem item) {
        TextUtils.sleep(300);
        DialogHandler.ButtonResult choice = AndroBaseApp.getProvider().showConfirm(
                activity,
                R.string.base_activity_logoff_caption,
                R.string.base_activity_logoff_hint,
                false
        );
        if (choice == DialogHandler.ButtonResult.YES)
            activity.runOnUiThread(() -> closeTopFragment(item));
    }

    /**
     * Must run after setContentView, since it looks up the toolbar, drawer and navigation views by
     * id. It makes the toolbar the action bar, wires a drawer toggle with a white arrow and a home
     * indicator, registers this activity for drawer item clicks, adjusts the menu for the current
     * operator and finds the undo label.
     */
    private void setupToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar,
                R.string.navigation_drawer_open, R.string.navigation_drawer_close);

        DrawerArrowDrawable drawable = drawerToggle.getDrawerArrowDrawable();
        drawable.setColor(Color.WHITE);

        // The toggle listens to the drawer so its icon follows opening and closing; syncState sets
        // the icon for the current drawer state.
        drawerLayout.addDrawerListener(drawerToggle);
        drawerToggle.syncState();
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeAsUpIndicator(R.drawable.ic_home_white_24dp);
        }
        navigationView = (NavigationView) findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);

        // Menu errors are logged only, so a failed role lookup does not stop the toolbar setup.
        try {
            updateMenuForRole();
        } catch (Exception e) {
            BaseApplication.getLogger().logException(Level.WARNING, e.getMessage(), e);
        }

        undoTextView = (TextView) findViewById(R.id.toolbar_undo);
    }

    /**
     * Freezes the current receipt on a worker thread behind a spinner. With a current receipt its
     * id is read, the receipt frozen and released, and fragments get an update_receipt result with
     * that id on the UI thread; with none, only the saving message is shown. Any Throwable is
     * logged and shown as a save error, and the spinner is released in finally on every path.
     */
    private void freezeReceipt() {
        final ProgressDialog progressDialog = new ProgressDialog(activity);
        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(false);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.show();
        final ProgressDialogReporter reporter = new ProgressDialogReporter(progressDialog, activity);

        new Thread(new Runnable() {
            private void notifyReceiptUpdated(int receiptId) {
                try {
                    Bundle bundle = new Bundle();
                    bundle.putInt("receiptId", receiptId);
                    // Fragments listening for the update_receipt key receive a bundle with
                    // receiptId; key and bundle name must match what they read.
                    getSupportFragmentManager().setFragmentResult("update_receipt", bundle);
                } catch (Exception e) {
                    BaseApplication.getLogger().logException(Level.WARNING, e.getMessage(), e);
                }
            }

            @Override
            public void run() {
                try {
                    reporter.onMessage(getString(R.string.app_receiptsaving));
                    if (TAppAndroBiller.getInstance().getCurrentReceipt() != null) {
                        // Read before freezing and releasing, so the id is still at hand for the
                        // notification after the receipt is let go.
                        int i = TAppAndroBiller.getInstance().getCurrentReceipt().getReceiptId();
                        TAppAndroBiller.getInstance().freezeReceipt();
                        TAppAndroBiller.getInstance().releaseCurrentReceipt();
                        runOnUiThread(() -> notifyReceiptUpdated(i));
                    }
                } catch (Throwable e) {
                    BaseApplication.getLogger().logException(Level.SEVERE, e.getMessage(), e);
                    AndroBaseApp.getProvider().showErrorWithCause(activity, getString(R.string.alertUi_error),
                            getString(R.string.fragment_productgroup_couldntSaveReceipt), e);
                } finally {
                    reporter.release();
                }
            }
        }, "ProductParentFragment.freezeReceipt").start();
    }

    /**
     * Called on the UI thread with the receipt reloaded from the database by checkAndSendItems. On
     * a worker thread it prepares the receipt, pushes it to the kitchen when a connection is given
     * and prepares it again, then notifies fragments with update_receipt. The current receipt is
     * released in finally whether sending worked or not.
     */
    private void freezeAndSendReceipt(Receipt receipt, KitchenConnection connection) {

        // The flag handed to pushToKitchen comes from the kitchenAutoSendFreezeAsk preference,
        // false when never stored.
        final boolean alwaysSend = preferences.getBoolean("pl.com.galnolix.android.androbiller.kitchenAutoSendFreezeAsk", false);

        final ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(false);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.show();
        final ProgressDialogReporter reporter = new ProgressDialogReporter(progressDialog, this);

        new Thread(new Runnable() {
            private void updateView(Receipt receipt) {
                try {
                    Bundle bundle = new Bundle();
                    bundle.putInt("receiptId", receipt.getReceiptId());
                    getSupportFragmentManager().setFragmentResult("update_receipt", bundle);
                } catch (Exception e) {
                    BaseApplication.getLogger().logException(Level.WARNING, e.getMessage(), e);
                }
            }
            @Override
            public void run() {
                try {
                    reporter.onMessage(getString(R.string.app_receiptsaving));

                    TAppAndroBiller.getInstance().prepareRestReceipt(receipt, false);

                    if(connection != null) {
                        // IdleTimer posts a release of the current receipt to the UI thread
                        // whenever its state turns to not working.
                        connection.pushToKitchen(receipt, BaseActivity.this, new IdleTimer(),
                                alwaysSend, reporter);

                        // prepareRestReceipt runs a second time only after a kitchen push; without
                        // a connection the first call is the only one.
                        TAppAndroBiller.getInstance().prepareRestReceipt(receipt, false);
                    }
                    runOnUiThread(() -> updateView(receipt));
                } catch (Throwable e) {
                    BaseApplication.getLogger().logException(Level.SEVERE, e.getMessage(), e);
                    // The error text mentions the failed kitchen send only when a connection was
                    // in use.
                    if (connection != null) {
                        AndroBaseApp.getProvider().showErrorWithCause(BaseActivity.this,
                                getString(R.string.alertUi_error),
                                getString(R.string.fragment_productgroup_couldntSaveReceipt_didntSendToKitchen),
                                e);
                    } else {
                        AndroBaseApp.getProvider().showErrorWithCause(BaseActivity.this,
                                getString(R.string.alertUi_error),
                                getString(R.string.fragment_productgroup_couldntSaveReceipt),
                                e);
                    }
                } finally {
                    // Released on every path, including after a kitchen failure, together with the
                    // spinner.
                    TAppAndroBiller.getInstance().releaseCurrentReceipt();
                    reporter.release();
                }
            }
        }, "ProductParentFragment.freezeReceipt").start();
    }

    /**
     * Shares files/archiveLog.zip, as written by archiveLogs, through a send chooser. exist only
     * picks the chooser title: the selected-file title after a single file was zipped, the general
     * one after the whole log folder.
     */
    private void shareLogFiles(boolean exist) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        // The grant flags let the receiving app open the content URI built below.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        intent.setType("application/zip");

        String dataDir = getApplicationInfo().dataDir;
        String logZipPath = dataDir + "/files/archiveLog.zip";

        File fileWithinMyDir = new File(logZipPath);
        // FileProvider turns the file into a content URI for the authority package name plus
        // .provider; the provider must be declared with that authority and a path covering the
        // file, or getUriForFile throws IllegalArgumentException.
        Uri myuri = FileProvider.getUriForFile(BaseActivity.this,
                getApplicationContext().getPackageName() + ".provider",
                fileWithinMyDir);

        intent.putExtra(Intent.EXTRA_STREAM, myuri);
        startActivity(Intent.createChooser(intent,
                exist ? getString(R.string.share_selected_log_file) : getString(R.string.share_log_files)));
    }

    /**
     * Opens a SelectionFragment over filesDir/log through FileListAdapter, filtered by a .log
     * extension and an androbiller_ prefix; presses and long presses are handled by
     * LogBrowserCallbacks.
     */
    private void showLogBrowser() {
        File folder = new File(getApplicationContext().getFilesDir() + "/log");
        FileListAdapter fileListAdapter = new FileListAdapter(this, folder,
                new ImageFileFilter(new String[]{".log"}, new String[]{"androbiller_"}));
        SelectionFragment selectionFragment = new SelectionFragment(getResources().getString(R.string.browse_logs),
                false, fileListAdapter, new LogBrowserCallbacks(), true);
        selectionFragment.show(getSupportFragmentManager(), "TAG_MENUITEM_SELECTFILE");
    }

    /**
     * Returns normally when the settings screen may be opened and throws otherwise;
     * onNavigationItemSelected catches the exception and shows its message, so the screen is not
     * started. In List login mode with no password anyone passes; otherwise a logged-in operator
     * whose profile is Supervisor or Service is needed.
     */
    private void throwIfNoPermission2() throws Exception {
        String securityTypeTag = preferences.getString(
                "pl.com.galnolix.android.androbiller.loginModeSecurityType",
                PreferencesActivity.LoginSecurityType.no_password.name());

        // valueOf throws IllegalArgumentException for a stored tag that is not a LoginSecurityType
        // name; it is not caught here and reaches the caller.
        PreferencesActivity.LoginSecurityType securityType = PreferencesActivity.LoginSecurityType.valueOf(securityTypeTag);

        // Same open-access rule as in updateMenuForRole, but the login mode comes from
        // getLoginMode rather than the stored preference.
        if (TAppAndroBiller.getInstance().getLoginMode() == AppSettingsBase.LoginMode.List
                && securityType == PreferencesActivity.LoginSecurityType.no_password)
            return;

        Operator user = TAppAndroBiller.getInstance().getCurrentCatalog();

        try {
            if (user == null)
                throw new Exception("Żaden operator nie jest zalogowany, a do wykonania tej operacji wymagane są specjalne uprawnienia.");

            int profileId = user.getProfileId();
            OperatorProfile profile = TAppAndroBiller.getInstance()
                    .getDatabase2()
                    .loadOperatorProfiles()
                    .findById(profileId);

            if (profile == null)
                throw new Exception(getString(R.string.app_err_UnexpectedError));

            // Supervisor and Service fall through to break; every other role throws with a message
            // shown to the user.
            switch (profile.getType()) {
                case Supervisor:
                case Service:
                    // ok
                    break;
                default:
                    throw new Exception("Zalogowany operator nie posiada uprawnień do wykonania tej operacji. Opcja dostępna dla roli z wyższymi uprawnie" + "niami.");
            }

        } catch (DataException e) {
            BaseApplication.getLogger().logException(Level.WARNING, "[throwIfNoPermission()]",
                    e);
            // DataException is logged and rewrapped as a plain Exception with the same message and
            // the original as cause; the exceptions thrown inside the try are not DataException
            // and pass through unchanged.
            throw new Exception(e.getMessage(), e);
        }
    }

    /**
     * Dispatches drawer items. Each handled case closes the drawer and returns true. An exception
     * from any case, e.g. throwIfNoPermission2 refusing settings, is shown and logged, and true is
     * returned with the drawer left open. Unknown ids close the drawer and go to
     * super.onOptionsItemSelected.
     */
    @Override
    public boolean onNavigationItemSelected(MenuItem menuItem) {
        TAppAndroBiller tAppAndroBiller = TAppAndroBiller.getInstance();
        try {
            int id = menuItem.getItemId();
            switch (id) {
                case R.id.menu_about:
                    // Sync is paused before another screen opens; this activity's onResume turns
                    // it back on.
                    TAppAndroBiller.getInstance().setSyncPaused(true);
                    startActivity(new Intent(this, AboutAppBonownikActivity.class));
                    break;
                case R.id.menu_backup:
                    showBackupRestoreDialog(true);
                    break;
                case R.id.menu_exit:
                    // Exit needs AppExit in the authorities string set. If the preference was
                    // never stored, the set is built from the authorities_defaultValues array
                    // resource; otherwise a warning is shown and the app stays open.
                    if (preferences.getStringSet(
                            "pl.com.galnolix.android.androbiller.authorities",
                            new HashSet<>(
                                    Arrays.asList(getResources().getStringArray(
                                            R.array.pl_com_galnolix_android_androbiller_authorities_defaultValues))))
                            .contains("AppExit")) {

                        exitApp();
                    } else
                        AndroBaseApp.getProvider().showWarning(BaseActivity.this, R.string.noPermissionToExitApp);
                    break;
                case R.id.menu_log_out:
                    // The confirmation waits for an answer, so it runs on a new thread;
                    // closeTopFragment is posted back to the UI thread.
                    Thread closeFragmentThread = new Thread(() -> confirmCloseFragment(menuItem));
                    closeFragmentThread.start();
                    break;
                case R.id.menu_log_preview:
                    TAppAndroBiller.getInstance().setSyncPaused(true);
                    showLogBrowser();
                    break;
                case R.id.menu_recovery:
                    showBackupRestoreDialog(false);
                    break;
                case R.id.menu_serial:
                    tAppAndroBiller.getLicenseManager().startRegistration(this);
                    break;
                case R.id.menu_settings:
                    // Throws when the operator lacks the role, so the pause and the settings start
                    // below are skipped.
                    throwIfNoPermission2();
                    TAppAndroBiller.getInstance().setSyncPaused(true);
                    startActivity(new Intent(this, PreferencesActivity.class));
                    break;
                case R.id.menu_syn_list_update:
                    tAppAndroBiller.updateListsWithDialog(this);
                    break;
                case R.id.menu_syn_receipts:
                    // The flag passed is true when either kitchenActive or kitchenFiscalActive is
                    // set in preferences.
                    tAppAndroBiller.syncFrozenReceiptsManually(this, preferences.getBoolean(
                            "pl.com.galnolix.android.androbiller.kitchenActive", false)
                            || preferences.getBoolean(
                            "pl.com.galnolix.android.androbiller.kitchenFiscalActive", false));
                    break;
                default:
                    ((DrawerLayout) findViewById(R.id.drawer_layout))
                            .closeDrawer(GravityCompat.START);
                    return super.onOptionsItemSelected(menuItem);
            }
        } catch (Exception e) {
            // Reached for any case that throws; the drawer stays open because the closeDrawer call
            // after the switch is skipped.
            AndroBaseApp.getProvider().showErrorText(BaseActivity.this,
                    getString(R.string.alertUi_error), e.getMessage());
            BaseApplication.getLogger().logException(Level.WARNING, "[BaseActivity.onNavigationItemSelected()]", e);
            return true;
        }
        ((DrawerLayout) findViewById(R.id.drawer_layout)).closeDrawer(GravityCompat.START);
        return true;
    }

    /**
     * Removes the undo click handler and forgets the title, so a later restoreUndo leaves the
     * label hidden.
     */
    public void clearUndo() {
        undoTextView.setOnClickListener(null);
        undoText = "";
    }

    /**
     * Shows or hides the list-update, serial and recovery items. enabled stays true in List login
     * mode with no password; otherwise it is true only for a logged-in operator whose profile is
     * Service or Supervisor. E.g. under a password mode a Supervisor sees all three, while with
     * nobody logged in all three are hidden. A missing profile throws, and DataException is
     * rewrapped as a plain Exception.
     */
    public void updateMenuForRole() throws Exception {

        Operator user = TAppAndroBiller.getInstance().getCurrentCatalog();

        try {
            String securityTypeTag = TAppAndroBiller.getInstance().getPreferences().getString(
                    "pl.com.galnolix.android.androbiller.loginModeSecurityType",
                    PreferencesActivity.LoginSecurityType.no_password.name());
            PreferencesActivity.LoginSecurityType securityType = PreferencesActivity.LoginSecurityType.valueOf(securityTypeTag);
            // The stored login mode defaults to "list" when never set, which together with the
            // no_password default leaves every item enabled.
            AppSettingsBase.LoginMode loginMode = AppSettingsBase.LoginMode.fromName(
                    TAppAndroBiller.getInstance().getPreferences().getString("pl.com.galnolix.android.androbiller.loginMode","list"));

            boolean enabled = true;
            if (loginMode != AppSettingsBase.LoginMode.List ||
                    securityType != PreferencesActivity.LoginSecurityType.no_password) {
                if (user != null) {
                    int profileId = user.getProfileId();
                    OperatorProfile profile = TAppAndroBiller.getInstance()
                            .getDatabase2()
                            .loadOperatorProfiles()
                            .findById(profileId);

                    if (profile == null)
                        throw new Exception(getString(R.string.app_err_UnexpectedError));

                    if (profile.getType() != OperatorProfile.OperatorRole.Service
                            && profile.getType() != OperatorProfile.OperatorRole.Supervisor)
                        enabled = false;
                } else
                    enabled = false;
            }

            Menu mainMenu = navigationView.getMenu();
            if (mainMenu != null) {
                mainMenu.findItem(R.id.menu_syn_list_update).setVisible(enabled);
                // Serial and recovery are also disabled; the list-update item is only hidden.
                mainMenu.findItem(R.id.menu_serial).setEnabled(enabled).setVisible(enabled);
                mainMenu.findItem(R.id.menu_recovery).setEnabled(enabled).setVisible(enabled);
            }
        } catch (DataException e) {
            BaseApplication.getLogger().logException(Level.WARNING, "[disableOptionForService()]", e);
            throw new Exception(e.getMessage(), e);
        }
    }

    /**
     * Saves the current receipt in stages: BackgroundTask runs compute to load and check it,
     * onResult chooses between a full save and just sending an edit flag, and a full save goes
     * either through freezeReceipt or, with a kitchen connection, through checkAndSendItems and
     * freezeAndSendReceipt. Kitchen use is read from TAppAndroBiller's preferences, auto-send and
     * auto-log-off from this activity's preferences, all on each call.
     */
    public void freezeActiveReceipt() {
        boolean KITCHEN_ACTIVE = TAppAndroBiller.getInstance().getPreferences().getBoolean(
                "pl.com.galnolix.android.androbiller.kitchenActive", false)
                || TAppAndroBiller.getInstance().getPreferences().getBoolean(
                "pl.com.galnolix.android.androbiller.kitchenFiscalActive", false);
        final boolean alwaysSend = preferences.getBoolean("pl.com.galnolix.android.androbiller.kitchenAutoSendFreeze", false);
        preferences.getBoolean("pl.com.galnolix.android.androbiller.kitchenAutoSendFreezeAsk", false);

        // When set, the inherited back handling runs after onResult on every outcome, including a
        // null receipt and a failed save.
        boolean autoLogOff = preferences.getBoolean("pl.com.galnolix.android.androbiller.autoLogOffAfterFreeze", false);

        // The check and set keep a second call from starting another task until onResult resets
        // the flag.
        if (!freezing) {
            freezing = true;

            final boolean kitchenFinal = KITCHEN_ACTIVE;
            BackgroundTask<Receipt> backgroundTask = new BackgroundTask<Receipt>(this,
                    new BackgroundTask.Callback2<Receipt>() {

                        private BackgroundTask<Receipt> task;

                        @Override
                        public void onStart(BackgroundTask<Receipt> task) {
                            this.task = task;
                        }

                        @Override
                        public Receipt compute() throws DataException {

                            try {
                                Receipt receipt = TAppAndroBiller.getInstance().getCurrentReceipt();
                                //dla receiptId > 0 sprawdzamy czy nadal rachunek istnieje w bazie rachunków.
                                if (receipt.getExternalId() > 0) {
                                    // A receipt that is no longer active is not saved. The receipt
                                    // is released, and null is returned so onResult takes its
                                    // no-receipt branch (a cancelled task would skip onResult).
                                    if (!TAppAndroBiller.getInstance().getDatabase2().isReceiptActive(receipt.getReceiptId(), receipt.getPosId())) {
                                        //rachunek zakończony nie można go zapisać
                                        BaseApplication.getLogger().log(Level.WARNING,
                                                getString(R.string.receipt_inactive_will_not_be_saved));
                                        BaseApplication.getProvider().showAlert(activity, R.string.app_attention,
                                                R.string.receipt_inactive_will_not_be_saved);
                                        TAppAndroBiller.getInstance().releaseCurrentReceipt();
                                        return null;
                                    }
                                }
                                // Gastro sets are loaded with the current session before the
                                // receipt goes to onResult.
                                receipt.loadGastroSets(TAppAndroBiller.getInstance().getSession());
                                return receipt;
                            } catch (DataException e) {
                                BaseApplication.getLogger().logException(Level.SEVERE, e.getMessage(), e);
                                throw e;
                            } catch (Exception e) {
                                BaseApplication.getLogger().logException(Level.SEVERE, e.getMessage(), e);
                                AndroBaseApp.getProvider().showErrorWithCause(activity, getString(R.string.alertUi_error),
                                        e.getMessage(), e);
                                TAppAndroBiller.getInstance().releaseCurrentReceipt();
                            }
                            return null;
                        }

                        // Runs on its own thread from onResult because showConfirmText returns the
                        // answer and waits for it. Each non-deleted item whose product prompts for
                        // kitchen and that is neither blocked nor already sent gets a question; NO
                        // marks it blocked, e.g. two such items answered YES then NO leave only
                        // the second blocked. The receipt is then saved, reloaded and passed to
                        // freezeAndSend on the UI thread. Any error is shown and the receipt
                        // released.
                        private void checkAndSendItems(Receipt receipt, KitchenConnection connection) {
                            try {
                                // getNonDeletedItems is called again for every index and every
                                // check, so item i is looked up afresh each time.
                                for (int i = 0; i < receipt.getNonDeletedItems().size(); i++) {
                                    Product product = receipt.getNonDeletedItems().get(i).getProduct();
                                    if (product.isPromptForKitchen() && !receipt.getNonDeletedItems().get(i).isBlockSendToKitchen()) {
                                        if (!receipt.getNonDeletedItems().get(i).isSentToKitchen()) {
                                            DialogHandler.ButtonResult choice = AndroBaseApp.getProvider().showConfirmText(
                                                    activity,
                                                    activity.getString(R.string.app_kitchen_send_product_caption),
                                                    String.format(activity.getString(R.string.app_kitchen_send_product), product.getName()),
                                                    false);
                                            if (choice == DialogHandler.ButtonResult.NO)
                                                receipt.getNonDeletedItems().get(i).setBlockSendToKitchen(true);
                                        }
                                    }
                                }
                                // saveReceipt returns the receipt id, which is stored on the
                                // receipt before the reload uses it with the posId.
                                receipt.setReceiptId(TAppAndroBiller.getInstance().getDatabase2().saveReceipt(receipt, true, true));
                                BaseApplication.getLogger().log(Level.INFO, "[BaseActivity.freezeReceipt()]" +
                                        " Zamrożenie rachunku o receiptId=" + receipt.getReceiptId() + ", posId=" + receipt.getPosId());
                                Receipt receiptFromDB = TAppAndroBiller.getInstance().getDatabase2().loadReceipt(receipt.getReceiptId(), receipt.getPosId());
                                // The reloaded copy, not the edited object, is what
                                // freezeAndSendReceipt prepares and sends.
                                activity.runOnUiThread(() -> freezeAndSend(receiptFromDB, connection));
                            } catch (Exception e) {
                                BaseApplication.getLogger().logException(Level.SEVERE, e.getMessage(), e);
                                AndroBaseApp.getProvider().showErrorWithCause(activity, getString(R.string.alertUi_error),
                                        e.getMessage(), e);
                                TAppAndroBiller.getInstance().releaseCurrentReceipt();
                            }
                        }

                        // Lets the lambda above reach the outer freezeAndSendReceipt, which
                        // creates and shows a progress dialog and is therefore called through
                        // runOnUiThread.
                        private void freezeAndSend(Receipt receipt, KitchenConnection connection) {
                            freezeAndSendReceipt(receipt, connection);
                        }

                        // Same bypass of this class's onBackPressed as in logOffNow, so no log-off
                        // question is asked.
                        private void callSuperOnBackPressed() {
                            BaseActivity.super.onBackPressed();
                        }

                        // null means compute already released the receipt, so only the auto
                        // log-off and the flag reset happen. A receipt with items and changes is
                        // saved; one with no items or no changes gets its edit flag sent and is
                        // released. freezing is reset in finally, even when the save goes on in a
                        // thread started here.
                        @Override
                        public void onResult(Receipt receipt) {
                            if (receipt == null) {
                                if (autoLogOff)
                                    activity.runOnUiThread(this::callSuperOnBackPressed);
                                freezing = false;
                                return;
                            }
                            try {
                                if (receipt.getItemCount() != 0 && receipt.isModified()) {
                                    // A flag equal to the current cashier id is cleared before
                                    // saving; any other value is kept. The null check comes first
                                    // because intValue would fail on a null Integer.
                                    if (receipt.getAndroBillerFlag() != null) {
                                        if (receipt.getAndroBillerFlag().intValue() == TAppAndroBiller.getInstance().getCurrentCashierId()) {
                                            receipt.setAndroBillerFlag(null);
                                        }
                                    }
                                    KitchenConnection connection = null;
                                    if (kitchenFinal)
                                        connection = TAppAndroBiller.getInstance().getKitchenConnection();
                                    // The kitchen path needs a connection, at least one distinct
                                    // tax id on the receipt and the auto-send preference;
                                    // otherwise freezeReceipt saves without asking per product.
                                    // E.g. an active kitchen with auto-send off goes to
                                    // freezeReceipt.
                                    if ((connection != null) && (receipt.getDistinctTaxIds().length != 0) && alwaysSend) {
                                        final KitchenConnection connectionCopy = connection;
                                        Thread checkAndSendThread = new Thread(() -> checkAndSendItems(receipt, connectionCopy));
                                        checkAndSendThread.start();
                                    } else
                                        freezeReceipt();
                                } else {
                                    // The edit flag is sent unless the receipt is in a
                                    // gastro-connection error state with no kitchen order number.
                                    if ((receipt.getKitchenOrderStatus() != Receipt.KitchenOrderStatus.ksErrorGastroConnection)
                                            || (receipt.nextKitchenOrderNo(false) != 0)) {
                                        // The edit flag goes out on a separate PriorityThread; the
                                        // receipt is released right after the thread starts,
                                        // without waiting for it.
                                        PriorityThread receiptSetModThread = new PriorityThread(() -> {
                                            TAppAndroBiller.getInstance().setReceiptEditFlag(receipt.getReceiptId(), receipt.getPosId(), false, null);
                                            BaseApplication.getLogger().log(Level.INFO, "Brak zmian. Wysłano flagę edycji rachunku: " +
                                                    receipt.getReceiptId() + " posid: " + receipt.getPosId());
                                        });
                                        receiptSetModThread.start();
                                    }
                                    TAppAndroBiller.getInstance().releaseCurrentReceipt();
                                }
                            } catch (Exception e) {
                                BaseApplication.getLogger().logException(Level.SEVERE, e.getMessage(), e);
                                AndroBaseApp.getProvider().showErrorWithCause(activity, getString(R.string.alertUi_error),
                                        e.getMessage(), e);
                                TAppAndroBiller.getInstance().releaseCurrentReceipt();
                            } finally {
                                // Runs on every path, errors included, so auto log-off also
                                // follows a failed save.
                                if (autoLogOff) {
                                    activity.runOnUiThread(this::callSuperOnBackPressed);
                                }
                                freezing = false;
                            }
                        }
                    }, R.string.app_receiptsaving);
            backgroundTask.startTask();
        }
    }

    /**
     * Back closes an open drawer first. With more than one fragment on the back stack the top one
     * is popped; with exactly one, log-off is confirmed on a worker thread; with none, a toast
     * shows the exit hint and the activity stays open.
     */
    @Override
    public void onBackPressed() {
        int count = getSupportFragmentManager().getBackStackEntryCount();
        if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawer(GravityCompat.START);
        } else if (count > 1) {
            super.onBackPressed();
        } else if (count == 1) {
            Thread closeFragmentThread = new Thread(BaseActivity.this::confirmLogOff);
            closeFragmentThread.start();
        } else if (count == 0) {
            Toast.makeText(activity, R.string.base_activity_exitapp_hint, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Keeps the drawer toggle in step with the new configuration; drawerToggle is set in
        // setupToolbar during onCreate, so this relies on that having run.
        drawerToggle.onConfigurationChanged(newConfig);
    }

    /**
     * The theme is set before super.onCreate so it applies to the views inflated next. The layout
     * and toolbar are set up, permissions are requested one at a time starting with phone state,
     * and initialization starts here only when both are already held; otherwise
     * onRequestPermissionsResult starts it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setTheme(R.style.AppTheme_NoActionBar);
        super.onCreate(savedInstanceState);

        super.setContentView(R.layout.activity_base);
        setupToolbar();

        // From Lollipop (API 21) the separate toolbar shadow view is hidden.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            findViewById(R.id.toolbar_shadow).setVisibility(View.GONE);

        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.READ_PHONE_STATE) !=
                PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(
                    this, new String[]{android.Manifest.permission.READ_PHONE_STATE},
                    phoneStateRequestCode);
        } else if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_NUMBERS) !=
                PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(
                    BaseActivity.this,
                    new String[]{Manifest.permission.READ_PHONE_NUMBERS},
                    phoneNumbersRequestCode);
        } else
            startInitialization();

        // Assigned after the permission requests; the handlers that read it run on later user
        // actions.
        preferences = PreferenceManager.getDefaultSharedPreferences(this);

        if (savedInstanceState == null) {
            // Added only on a fresh start, since after recreation the fragment manager restores
            // it. It is not put on the back stack, so the count in onBackPressed covers only
            // fragments pushed over it.
            getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, new MainFragment()).commit();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.base, menu);
        return true;
    }

    /**
     * Init state is reset only when the activity really goes away; a rotation or other
     * configuration change keeps the initialized app.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        if (TAppAndroBiller.getInstance().isInitialized() && !isChangingConfigurations()) {
            TAppAndroBiller.getInstance().resetInitState();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The drawer toggle gets the first chance to handle a toolbar item, such as the home
        // button.
        if (drawerToggle.onOptionsItemSelected(item)) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Syncs the toggle icon with the drawer state restored from the saved instance.
        drawerToggle.syncState();
    }

    /**
     * An empty grantResults, as for a cancelled request, is ignored. A granted phone state leads
     * to the phone-number request or, if that is already held, to initialization; a denial of
     * either phone permission shows a toast, resets init state, finishes and ends the process with
     * System.exit(0). The media and storage results only show a toast.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        if (grantResults.length == 0)
            return;
        switch (requestCode) {
            case phoneStateRequestCode:
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // The second request is chained from here because both permissions are needed
                    // before startInitialization.
                    if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_NUMBERS) !=
                            PackageManager.PERMISSION_GRANTED) {
                        ActivityCompat.requestPermissions(
                                BaseActivity.this,
                                new String[]{Manifest.permission.READ_PHONE_NUMBERS},
                                phoneNumbersRequestCode);
                        return;
                    }
                    startInitialization();
                } else {
                    Toast.makeText(activity, R.string.phonestate_no_access,
                            Toast.LENGTH_LONG).show();
                    TAppAndroBiller.getInstance().resetInitState();
                    finish();
                    System.exit(0);
                }
                break;
            case phoneNumbersRequestCode:
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startInitialization();
                } else {
                    Toast.makeText(activity, R.string.phonestate_no_access, Toast.LENGTH_LONG).show();
                    TAppAndroBiller.getInstance().resetInitState();
                    finish();
                    System.exit(0);
                }
                break;
            // Both storage codes share one branch; the toast only reports whether access was
            // granted and does not reopen the storage dialog.
            case mediaImagesRequestCode:
            case storageRequestCode:
                Toast.makeText(BaseActivity.this,
                        grantResults[0] == PackageManager.PERMISSION_GRANTED
                                ? R.string.write_externalstorage_access_granted
                                : R.string.write_externalstorage_no_access, Toast.LENGTH_LONG)
                        .show();
                break;
        }
    }

    /**
     * Resumes the sync that drawer items paused before opening About, Preferences or the log
     * browser.
     */
    @Override
    protected void onResume() {
        super.onResume();
        TAppAndroBiller.getInstance().setSyncPaused(false);
    }

    /**
     * Hides the undo label on every title change; showUndo and restoreUndo make it visible again
     * afterwards.
     */
    public void setToolbarTitle(String text) {
        if (getSupportActionBar() != null)
            getSupportActionBar().setTitle(text);
        undoTextView.setVisibility(View.GONE);
    }

    /**
     * LOCK_MODE_LOCKED_CLOSED keeps the drawer from being swiped open, and disabling the indicator
     * hides the drawer icon on the toggle. The null checks let this run before setupToolbar has
     * set the fields.
     */
    public void setDrawerEnabled(boolean enabled) {
        int lockMode = enabled ? DrawerLayout.LOCK_MODE_UNLOCKED
                : DrawerLayout.LOCK_MODE_LOCKED_CLOSED;
        if (drawerLayout != null)
            drawerLayout.setDrawerLockMode(lockMode);
        if (drawerToggle != null)
            drawerToggle.setDrawerIndicatorEnabled(enabled);
    }

    public void setUndoClickListener(View.OnClickListener listener) {
        undoTextView.setOnClickListener(listener);
    }

    /**
     * Sets the title, which hides the undo label, stores the title for restoreUndo, then shows the
     * label with the text from the string resource id.
     */
    public void showUndo(String title, int id) {
        setToolbarTitle(title);
        undoText = title;
        if (undoTextView != null) {
            undoTextView.setText(id);
            undoTextView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Puts back the title saved by showUndo; after clearUndo the title is empty and the label
     * stays hidden.
     */
    public void restoreUndo() {
        setToolbarTitle(undoText);
        if (!undoText.isEmpty())
            undoTextView.setVisibility(View.VISIBLE);
    }

    /**
     * Waits on a background thread for initialization to finish, then updates the main screen on
     * the UI thread. The biller instance is taken once when the waiter is created.
     */
    private class InitWaiter implements Runnable {

        final TAppAndroBiller biller = TAppAndroBiller.getInstance();

        /**
         * Sets the main_tvClick text when that view is present, prompting for entry when the app
         * is configured and for configuration otherwise. Then it shows the required-version
         * warning, requests the notification permission and releases any leftover current receipt,
         * ignoring errors from that release.
         */
        private void updateMainView() {
            TextView textView = (TextView) BaseActivity.this.findViewById(R.id.main_tvClick);
            if (textView != null) {
                textView
                        .setText(biller.isConfigured() ? R.string.fragment_main_clickEnter
                                : R.string.fragment_main_clickConfig);
            }

            TAppAndroBiller.getInstance().showRequiredVersionWarning(BaseActivity.this);
            TAppAndroBiller.getInstance().requestNotificationPermission(BaseActivity.this);

            try {
                if (TAppAndroBiller.getInstance().getCurrentReceipt() != null) {
                    TAppAndroBiller.getInstance().releaseCurrentReceipt();
                }
            } catch (Exception e) {
            }
        }

        @Override
        public void run() {
            // The wait polls every 100 ms until initialization ends, whether it succeeded or
            // failed. An interrupt is logged and waiting goes on.
            while (!biller.isInitDone()) {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException exc) {
                    exc.printStackTrace();
                }
            }
            // Posted to the UI thread because updateMainView reads and changes views.
            BaseActivity.this.runOnUiThread(this::updateMainView);
        }
    }

    /**
     * Watchdog handed to pushToKitchen; the value 1000 is passed to the WatchdogTask constructor.
     * run and onTimeout do nothing and shouldContinue returns true; its effect is releasing the
     * current receipt when onStateChanged reports not working.
     */
    private class IdleTimer extends WatchdogTask {
        private IdleTimer() {
            super(1000);
        }

        @Override
        public void run() {
        }

        @Override
        protected void onTimeout() {
        }

        @Override
        public void onStateChanged(boolean working) {
            // The release is posted to the UI thread; a state change to working does nothing.
            if (!working) {
                activity.runOnUiThread(()-> TAppAndroBiller.getInstance().releaseCurrentReceipt());
            }
        }

        @Override
        public boolean shouldContinue() {
            return true;
        }
    }

    /**
     * Pauses sync when constructed and resumes it on either outcome, so sync stays paused from the
     * moment the callback is created at the call site until the backup service reports back.
     */
    private class BusyFlagCallback implements CompletionListener {
        BusyFlagCallback() {
            TAppAndroBiller.getInstance().setSyncPaused(true);
        }

        @Override
        public void onFailure(Object obj) {
            TAppAndroBiller.getInstance().setSyncPaused(false);
        }

        @Override
        public void onSuccess(Object obj) {
            TAppAndroBiller.getInstance().setSyncPaused(false);
        }
    }

    /**
     * Handles a press in the storage volume dialog. It keeps the volume list shown by
     * showSdCardDialog, so index matches the pressed row, and the save flag chosen when the dialog
     * was opened.
     */
    private class SdCardItemListener implements
            SelectionDialog.SelectionCallback {

        private final List<StorageUtils.StorageVolume> cards;
        private final boolean save;

        private SdCardItemListener(List<StorageUtils.StorageVolume> cards,
                                   boolean save) {
            this.cards = cards;
            this.save = save;
        }

        @Override
        public boolean onItemPressed(View view, int index) {
            // With save set, the chosen volume's folder goes to importData after the backup
            // operator is set; the BackupCallback does nothing, and sync is paused by
            // BusyFlagCallback. Errors are shown with the app-info file message.
            if (save) {
                try {
                    TAppAndroBiller
                            .getInstance()
                            .setBackupOperator(null, "Bonownik");

                    File folder = new File(cards.get(index).path);
                    TAppAndroBiller
                            .getInstance()
                            .getBackupService()
                            .importData(folder,
                                    BaseActivity.this, new BackupCallback() {
                                        @Override
                                        public void onComplete(
                                                ResourceCallback resourceCallback) {
                                        }
                                    }, new BusyFlagCallback());
                } catch (Exception e) {
                    AndroBaseApp
                            .getProvider()
                            .showException(BaseActivity.this,
                                    R.string.menu_base_errAppInfoFile, e);
                }
            } else {
                // Otherwise a directory picker opens on the chosen volume, starting in its Backup
                // folder. selection_mode 0 and selection_type 1 are the file picker library's
                // single-selection and directory-selection values, and null extensions apply no
                // extension filter.
                DialogProperties properties = new DialogProperties();
                properties.selection_mode = 0;
                properties.selection_type = 1;
                properties.root = new File(cards.get(index).path);
                properties.error_dir = new File("/mnt");
                properties.offset = new File(cards.get(index).path, "Backup");
                properties.extensions = null;

                FilePickerDialog dialogInfo = new FilePickerDialog(BaseActivity.this.activity,
                        properties);

                dialogInfo
                        .setTitle(BaseActivity.this
                                .getText(R.string.pl_com_galnolix_android_androbiller_imagesCatalog_chooser_title));
                dialogInfo
                        .setPositiveBtnName(BaseActivity.this
                                .getText(R.string.pl_com_galnolix_android_androbiller_imagesCatalog_chooser_positivebtn));
                dialogInfo
                        .setNegativeBtnName(BaseActivity.this
                                .getText(R.string.app_cancel));
                dialogInfo.setDialogSelectionListener(new DialogSelectionListener() {
                    @Override
                    public void onSelectedFilePaths(String[] paths) {
                        // Only the first selected path is used.
                        String path = paths[0];
                        final File dir = new File(path);

                        if (!new File(path).canRead()) {
                            AndroBaseApp
                                    .getProvider()
                                    .showFailure(BaseActivity.this.activity,
                                            R.string.pl_com_galnolix_android_androbiller_imagesCatalog_error);
                            return;
                        }

                        // A selection that is not a directory is dropped without a message.
                        if (!dir.isDirectory())
                            return;

                        // A folder counts as a backup when its name starts with bkp_ or it holds
                        // appinfo.xml; any other folder is ignored silently. On success the app
                        // restarts through restartApp2, and failure has no handler here.
                        if (dir.getName().startsWith("bkp_")
                                || hasAppInfo(dir)) {
                            TAppAndroBiller.getInstance().getBackupService()
                                    .restoreBackup(dir, BaseActivity.this, true,
                                            new CompletionListener() {
                                                @Override
                                                public void onFailure(Object object) {}
                                                @Override
                                                public void onSuccess(Object object) {
                                                    TAppAndroBiller.getInstance().restartApp2(activity, null);
                                                }
                                            }, false);
                        }
                    }
                });
                dialogInfo.show();
            }

            // Returns true for every press, whichever branch ran.
            return true;
        }

        @Override
        public void onCancelled() {
        }
    }

    /**
     * Callbacks for the log browser: a short press on an androbiller_ file opens LogActivity, a
     * long press zips and shares logs.
     */
    private class LogBrowserCallbacks extends FileChooserListener {
        @Override
        protected boolean onDirectoryChosen(File folder) {
            // Returns false for folders named files or log and true for any other folder.
            return !folder.getName().equals("files") && !folder.getName().equals("log");
        }

        @Override
        protected void onFileChosen(File file) {
            if (file.getName().startsWith("androbiller_")) {
                Intent intent = new Intent(BaseActivity.this, LogActivity.class);
                // Only the file name, not its path, is passed under FILE_NAME.
                intent.putExtra("FILE_NAME", file.getName());
                startActivity(intent);
            }
        }

        @Override
        public boolean onLongItemAction(String str, AdapterView<?> adapterView, View view, int i, long j) {
            // The item at the pressed position is cast to File, so the adapter has to hold File
            // objects.
            File file = (File) adapterView.getItemAtPosition(i);
            if (!file.isDirectory()) {
                BackupFile[] filesToZip = new BackupFile[1];
                // The path is relative to the data directory, where archiveLogs resolves it, e.g.
                // a.log becomes dataDir + "/files/log/a.log".
                filesToZip[0] = new BackupFile("files/log/" + file.getName(), BackupFile.FileType.ftLog);
                archiveLogs(filesToZip);
                shareLogFiles(true);
            } else if (file.getName().equals("log")) {
                // A long press on the log folder zips the list from getPrinterModels; only its
                // ftLog entries end up in the archive. Other folders do nothing, and true is
                // returned in every case.
                BackupFile[] filesToZip = TAppAndroBiller.getInstance().getPrinterModels();
                archiveLogs(filesToZip);
                shareLogFiles(false);
            }
            return true;
        }
    }
}
