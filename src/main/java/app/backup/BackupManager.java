/*
 * Backs up and restores the application's data files, both to a remote FTPS or SFTP server and to
 * folders on the device. Each public entry point that does work (authorize, importData,
 * exportData, restoreBackup) shows a non-cancelable spinner and wraps it in a
 * ProgressDialogReporter. It then starts a Runnable task on a new thread, which asks for
 * confirmations and calls the private helpers archiveData, restoreData, listBackups or
 * archiveLogs. Shared state lives in static fields: sendFiles must run first to set dataDir,
 * archivePath and backupItems, and showError and setBackupOperator set the user, device and serial
 * values that form the remote folder path. Restores and imports write into ".tmp" siblings of the
 * live files, and the next sendFiles call swaps them into place.
 */
package app.backup;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;

import app.common.CompletionListener;
import app.net.Connectivity;
import app.crypto.CipherUtil;
import app.crypto.CryptoException;
import app.datetime.CalendarDate;
import app.datetime.DateUtils;
import app.dialog.BaseApplication;
import app.dialog.DialogHandler;
import app.dialog.WaitDialog;
import app.license.LicenseManager;
import app.logging.Logger;
import app.logging.LoggerFactory;
import app.remote.RemoteClient;
import app.remote.RemoteException2;
import pl.com.galnolix.android.androbonownik.R;
import app.ui.progress.ProgressDialogReporter;
import app.util.TextUtils;
import resource.callback.ResourceCallback;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.logging.Level;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class BackupManager implements BackupService
{
    /**
     * Static, so every instance shares the logger that the most recent constructor created through
     * initLogger.
     */
    private static Logger logger;
    private static DialogHandler dialogs;

    /**
     * Static and null until sendFiles (dataDir, archivePath), showError (userId, deviceId,
     * serialNumber) or setBackupOperator (overrideDeviceId, userId) fill them, so those calls must
     * come before any task that builds paths from them.
     */
    private static String dataDir, archivePath, userId, deviceId, serialNumber, overrideDeviceId;
    /**
     * Item list from the last sendFiles call; each item's type decides which loops below handle it
     * (database, config, folder or log).
     */
    private static BackupFile[] backupItems;
    private static Activity activity;
    /**
     * Holds the connection for the operation in progress; openStorage sets it and each operation's
     * finally block disconnects it and sets it back to null.
     */
    private static RemoteClient remoteClient;
    /**
     * Passed to RemoteClient.connectFtps as one of its connection arguments.
     */
    final int version = 1;

    /**
     * Holds currentTimeMillis values as doubles, so dividing the difference by 1000.0 gives
     * seconds with a fraction in the timing log lines.
     */
    private double startTime;
    private double endTime;

    /**
     * Drops the last extension and appends ".tmp", so "files/app.db" becomes "files/app.tmp" and a
     * name with no dot such as "files/img" becomes "files/img.tmp"; two items that share a base
     * name but differ in extension map to the same temp name.
     */
    private String tempName(String name) {
        return name.replaceFirst("[.][^.]+$", "") + ".tmp";
    }

    /**
     * Decrypts one stored setting with CipherUtil; on a CryptoException it returns an empty string
     * instead of throwing, so constructing the object never fails here and a bad value only shows
     * up when a connection is attempted.
     */
    private String decode(String username) {
        try {
            String aByte = CipherUtil.decryptString(username, "CREDENTIALS_KEY_PLACEHOLDER");
            return aByte;
        } catch (CryptoException e) {
            return "";
        }
    }

    /**
     * Deletes the previous dump and then runs logcat with -d, which writes the current buffer in
     * threadtime format to files/log/logcat.log and exits. waitFor blocks until that process ends,
     * so archiveLogs, which is called right after this, reads a finished file. Failures are only
     * logged.
     */
    private void dumpSystemLog() {
        try {
            File logFile = new File(dataDir, "files/log/logcat.log");
            logFile.delete();
            String cmd = "logcat -d -vthreadtime -f" + logFile.getAbsolutePath();
            Runtime.getRuntime().exec(cmd).waitFor();
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Błąd archiwizacji logu systemowego logcat.log", e);
        }
    }

    /**
     * Picks the transport by device model: three models use SFTP on port 22 with a key file, four
     * models throw, and all others use FTPS. The thrown Exception reaches the caller's generic
     * catch, so the user sees it as an operation error rather than a connection failure.
     */
    private RemoteClient openStorage(ResourceCallback callback) throws Exception {

        switch (BaseApplication.getInstance().getDeviceType().getModel()) {
            case K2Pay:
            case Sunmi:
            case SunmiPortrait:
                return RemoteClient.connectSftp(sftpHost, sftpUser, sftpSecret, "arch", 22, sftpKeyFile, sftpKeyPass, callback);
            case K17_Next:
            case K17_NextOnline:

            case K19_One:

            case K31_OnePro:
                throw new Exception("Błąd programisty: kasy Novitusa powinny korzystać z klasy TAppBackupNoviCloud");
            default:
                return RemoteClient.connectFtps(serverHost, serverUser, version, remoteDir, port1, offset, remoteRoot, port2, serverPassword, serverKey, callback);
        }
    }

    /**
     * The override name replaces the licence device id only when the model reports isSpecialModel
     * and the override is non-null and non-empty; in every other case the id read in showError is
     * used.
     */
    private String getDeviceId() {
        if(BaseApplication.getInstance().getDeviceType().isSpecialModel() && overrideDeviceId != null && !overrideDeviceId.isEmpty())
                return overrideDeviceId;
        else
            return deviceId;
    }

    /**
     * Connects, enters the serialNumber folder and then the userId folder, and returns the names
     * found there (the per-device backup folders) minus entries starting with a dot. It returns
     * null when offline or on any error, after a dialog is shown, and an empty array when only dot
     * entries exist. RestoreTask relies on that difference to choose between no message and the
     * "no backups" warning.
     */
    private String[] listBackups(ResourceCallback callback, String serialNumber) {
        String[] result = null;

        if (Connectivity.isOnline()) {
            try {
                remoteClient = openStorage(callback);
                callback.onMessage(activity.getString(R.string.msg_listing_backups));

                try {
                    // A missing folder is rethrown as a plain Exception carrying a readable
                    // message, so it lands in the generic catch and is shown with
                    // error_list_backups instead of the server-connection failure dialog.
                    remoteClient.changeDirectory(serialNumber);
                } catch (RemoteException2 e) {
                    throw new Exception(activity.getString(R.string.error_remote_folder_missing));
                }

                try {
                    remoteClient.changeDirectory(userId);
                } catch (RemoteException2 e) {
                    throw new Exception(activity.getString(R.string.error_remote_folder_missing));
                }

                String[] backups = remoteClient.listNames();
                ArrayList<String> list = new ArrayList<>();
                for (String backup : backups) {
                    // Skipping dot-prefixed names removes hidden entries as well as "." and ".."
                    // if the server lists them.
                    if (!backup.startsWith("."))
                        list.add(backup);
                }
                result = list.toArray(new String[list.size()]);

            } catch (RemoteException2 e) {
                logger.log(Level.SEVERE, e.getMessage(), e);
                dialogs.showFailure(activity, R.string.error_server_connection);
                return null;
            } catch (Exception e) {
                logger.log(Level.SEVERE, e.getMessage(), e);
                dialogs.showException(activity, R.string.error_list_backups, e);
                return null;
            } catch (Throwable throwable) {
                logger.log(Level.SEVERE, throwable.getMessage(), throwable);
                dialogs.showException(activity, R.string.error_list_backups_unexpected, throwable);
                return null;
            } finally {
                // Runs after success and after every failure path, so the connection is closed
                // even when a dialog has already been shown; a failed disconnect gets its own
                // dialog.
                try {
                    if (remoteClient != null && remoteClient.isConnected()) {
                        remoteClient.disconnect(true);
                        remoteClient = null;
                    }
                } catch (Throwable throwable) {
                    dialogs.showException(activity, R.string.error_list_backups_disconnect, throwable);
                }
            }
        } else
            dialogs.showFailure(activity, R.string.error_list_backups_offline);

        return result;
    }

    private File newBackupDir(File destDir) {
        // Builds destDir/Backup/bkp_ followed by the current date and time in the pattern
        // yyyy-MM-dd_HHmmss, so exports made in different seconds get separate folders.
        return new File(destDir, "Backup/bkp_" + DateUtils.now().format2("yyyy-MM-dd_HHmmss"));
    }

    /**
     * Case-sensitive exact match on the plain file name; returns false for an empty listing.
     */
    private boolean containsFile(String name, String[] filesOnServer) {
        boolean result = false;
        for (String item : filesOnServer) {
            if (item.equals(name)) {
                result = true;
                break;
            }
        }
        return result;
    }

    private boolean hasSerial() {
        // A serial is usable only when it is at least three characters long and is not "DEMO"; for
        // example, "AB" fails and the serial folder level is left out of remote paths.
        return serialNumber != null && serialNumber.length() >= 3 && !serialNumber.equals("DEMO");
    }

    /**
     * Walks into serialNumber (skipped when null), then userId, then deviceId2 on the server and
     * downloads database and config items from that flat folder by base name. They go into the
     * ".tmp" siblings of their local paths, and sendFiles later moves them over the live files.
     * Returns true only when every step finished; every failure is shown in a dialog and gives
     * false.
     */
    private boolean restoreData(ResourceCallback callback, String serialNumber, String deviceId2) {
        boolean result = false;

        if (Connectivity.isOnline()) {
            startTime = System.currentTimeMillis();
            logger.log(Level.INFO, "Rozpoczęcie przywracania danych");

            try {
                remoteClient = openStorage(callback);
                callback.onMessage(activity.getString(R.string.msg_restore_started));

                if (serialNumber != null) {
                    try {
                        remoteClient.changeDirectory(serialNumber);
                    } catch (RemoteException2 e) {
                        throw new Exception(activity.getString(R.string.error_remote_folder_missing));
                    }
                }

                try {
                    remoteClient.changeDirectory(userId);
                } catch (RemoteException2 e) {
                    throw new Exception(activity.getString(R.string.error_remote_folder_missing));
                }


                try {
                    remoteClient.changeDirectory(deviceId2);
                } catch (RemoteException2 e) {
                    throw new Exception(activity.getString(R.string.error_remote_folder_missing));
                }

                String[] filesOnServer = remoteClient.listNames();

                // sprawdzenie istnienia plików bazy danych na serwerze
                for (BackupFile item : backupItems) {
                    if (item.type == BackupFile.FileType.ftDatabase) {
                        // Only the base name is compared with the server listing, because uploads
                        // put every item in the same remote folder regardless of its local
                        // subfolder.
                        File dbFile = new File(dataDir + "/" + item.path);
                        if (!containsFile(dbFile.getName(), filesOnServer))
                            throw new Exception(activity.getString(R.string.error_missing_file) + dbFile.getName());
                    }
                }

                for (BackupFile item : backupItems) {
                    if (item.type == BackupFile.FileType.ftDatabase || item.type == BackupFile.FileType.ftConfig) {
                        callback.onMessage(activity.getString(R.string.msg_restoring_file) + "\n[" + item.path + "]");
                        logger.log(Level.INFO, "Ściągnięcie pliku: " + item.path);
                        File remoteFile = new File(dataDir + "/" + item.path);
                        // The download target is the temp name of the full relative path, e.g.
                        // "files/app.db" becomes dataDir/files/app.tmp, which is the name
                        // sendFiles looks for.
                        File localFile = new File(dataDir + "/" + tempName(item.path));
                        // Config files absent on the server are skipped silently; only database
                        // files are required by the check above.
                        if (containsFile(remoteFile.getName(), filesOnServer)) {
                            // Creates the local parent folders, since a fresh install may not have
                            // them yet.
                            localFile.getParentFile().mkdirs();
                            remoteClient.download(remoteFile.getName(), localFile);
                        }
                    }
                }

                callback.onMessage("");

                endTime = System.currentTimeMillis();
                logger.log(Level.INFO, "Czas wykonania przywracania danych: "
                        + ((endTime - startTime) / 1000.0) + " sekund");

                dialogs.showAlertText(activity,
                        activity.getString(R.string.title_information),
                        activity.getString(R.string.msg_restore_finished));

                result = true;

            } catch (RemoteException2 e) {
                logger.log(Level.SEVERE, e.getMessage(), e);
                dialogs.showFailure(activity, R.string.error_server_connection);
            } catch (Exception e) {
                logger.log(Level.SEVERE, e.getMessage(), e);
                dialogs.showException(activity, R.string.error_restore, e);
            } catch (Throwable throwable) {
                logger.log(Level.SEVERE, throwable.getMessage(), throwable);
                dialogs.showException(activity, R.string.error_restore_unexpected, throwable);
            } finally {
                try {
                    if (remoteClient != null && remoteClient.isConnected()) {
                        remoteClient.disconnect(true);
                        remoteClient = null;
                    }
                } catch (Throwable throwable) {
                    dialogs.showException(activity, R.string.error_restore_disconnect, throwable);
                }
            }
        } else
            dialogs.showFailure(activity, R.string.error_restore_offline);

        return result;
    }

    /**
     * Creates a child logger named "BKP" under the given parent and stores it in the shared static
     * field.
     */
    public void initLogger(Logger parent) {
        logger = LoggerFactory.getLogger("BKP", parent);
    }

    /**
     * Posted to the UI thread to show a non-cancelable single-choice list. selection stays -1
     * while no answer has been given, becomes the tapped index on a pick, and becomes 9999 when
     * the Cancel button is pressed. The field is volatile, so the worker thread polling it in
     * showChoice sees the write from the UI thread.
     */
    private class ChoiceDialog implements Runnable {
        private final  Activity context;
        private final  String title;
        private final String[] options;
        private volatile int selection = -1;

        @SuppressLint("DefaultLocale")
        public ChoiceDialog(Activity context, String title, final String[] items, boolean uppercase) {
            this.context = context;
            this.title = title;
            if (uppercase) {
                // With uppercase set, a converted copy is shown, but indexes still line up with
                // the caller's array, so the caller can map the pick back to the original-case
                // name.
                options = new String[items.length];
                for (int i = 0; i < items.length; i++)
                    options[i] = items[i].toUpperCase();
            } else
                options = items;
        }

        private synchronized int getSelection() {
            return selection;
        }

        @Override
        public void run() {
            try {
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setIcon(BaseApplication.getInstance().getDeviceType().isSpecialModel() ? R.drawable.ic_dialog_special : R.drawable.ic_dialog);
                builder.setTitle(title);
                // Because the dialog is non-cancelable, the back button and outside taps cannot
                // close it; the user has to pick an item or press Cancel.
                builder.setCancelable(false);
                // A checked index of -1 means no item is preselected, so only a real tap sets
                // selection.
                builder.setSingleChoiceItems(options, -1,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                selection = which;
                                dialog.dismiss();
                            }
                        });
                builder.setNegativeButton(context.getString(R.string.button_cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        selection = 9999;
                        dialog.dismiss();
                    }
                });
                builder.show();
            } catch (Throwable throwable) {
                selection = -1;
            }
        }
    }

    // czeka na wybór użytkownika w wątku UI; 9999 oznacza anulowanie
    private int showChoice(Activity context, String title, String[] options, boolean uppercase) {
        ChoiceDialog task = new ChoiceDialog(context, title, options, uppercase);
        context.runOnUiThread(task);
        while (task.getSelection() == -1)
            TextUtils.sleep(100);

        return task.getSelection();
    }

    /**
     * Zips every existing log-type item into archivePath, naming each entry by its base name.
     * FileOutputStream truncates any earlier archive. Errors are shown in a dialog but not
     * rethrown, so callers carry on and have to check whether the archive exists.
     */
    private void archiveLogs(ResourceCallback callback) {
        startTime = System.currentTimeMillis();
        logger.log(Level.INFO, "Rozpoczęcie archiwizacji danych logu");

        try {
            FileOutputStream dest = new FileOutputStream(archivePath);
            ZipOutputStream out = new ZipOutputStream(new BufferedOutputStream(dest));
            // The 2048-byte buffer is used both for reading each file and for the
            // BufferedInputStream around it; read returns -1 at end of file, which ends the copy
            // loop.
            final int BUFFER = 2048;
            byte data[] = new byte[BUFFER];

            for (BackupFile item : backupItems) {
                if (item.type == BackupFile.FileType.ftLog) {
                    File itemToBackup = new File(dataDir + "/" + item.path);
                    if (itemToBackup.exists()) {
                        callback.onMessage(activity.getString(R.string.msg_archiving_file) + "\n[" + itemToBackup.getName() + "]");
                        FileInputStream fi = new FileInputStream(itemToBackup.getAbsolutePath());
                        BufferedInputStream origin = new BufferedInputStream(fi, BUFFER);
                        ZipEntry entry = new ZipEntry(itemToBackup.getName());
                        out.putNextEntry(entry);
                        int count;
                        while ((count = origin.read(data, 0, BUFFER)) != -1) {
                            out.write(data, 0, count);
                        }
                        origin.close();
                    }
                }
            }
            // Closing the zip stream writes the archive's central directory; without it the zip
            // could not be opened.
            out.close();

            endTime = System.currentTimeMillis();
            logger.log(Level.INFO, "Czas wykonania archiwizacji danych logu: "
                    + ((endTime - startTime) / 1000.0) + " sekund");
        } catch (Exception e) {
            logger.log(Level.SEVERE, e.getMessage());
            dialogs.showException(activity, R.string.error_archive_log, e);
        }
    }

    /**
     * Uploads the current data files to serial/user/device (or user/device when there is no valid
     * serial). Before uploading, the server copy of each file is renamed to its ".tmp" name; after
     * uploading, those copies are deleted. If a run stops midway, the tmp copies stay on the
     * server, and the first loop of the next run puts them back before anything else. Failures are
     * shown in dialogs and not thrown.
     */
    private void archiveData(ResourceCallback callback, boolean addLog) {
        if (Connectivity.isOnline()) {
            startTime = System.currentTimeMillis();
            logger.log(Level.INFO, "Rozpoczęcie archiwizacji danych");

            try {
                String remotePath;
                remoteClient = openStorage(callback);
                callback.onMessage(activity.getString(R.string.msg_preparing_archive));

                // Besides building the returned path string, these helpers create any missing
                // folders and leave the session inside the device folder, which every later
                // listNames, rename, upload and delete call works in.
                if (hasSerial())
                    remotePath = buildSerialPath(remoteClient);
                else
                    remotePath = buildPath(remoteClient);

                String[] filesOnServer = remoteClient.listNames();

                // Jeśli istnieje plik tmp, przywróć dane przed wykonaniem archiwizacji.
                for (BackupFile item : backupItems) {
                    // Recovery from an interrupted earlier run: a leftover tmp copy is treated as
                    // the last good backup, so it replaces whatever partial file sits under the
                    // real name. Unlike the later loops, this one also covers folder items.
                    if (item.type != BackupFile.FileType.ftLog) {
                        File itemToBackup = new File(dataDir + "/" + item.path);
                        if (containsFile(tempName(itemToBackup.getName()), filesOnServer)) {
                            if (containsFile(itemToBackup.getName(), filesOnServer)) {
                                remoteClient.deleteFile(itemToBackup.getName());
                            }
                            remoteClient.rename(tempName(itemToBackup.getName()), itemToBackup.getName());
                            logger.log(Level.INFO, "Przywrócenie danych z pliku tmp: " + itemToBackup.getName());
                        }
                    }
                }

                for (BackupFile item : backupItems) {
                    if (item.type != BackupFile.FileType.ftLog && item.type != BackupFile.FileType.ftFolder) {
                        File itemToBackup = new File(dataDir + "/" + item.path);
                        try {
                            // Rename errors are ignored because on a first backup there is nothing
                            // on the server yet to set aside.
                            remoteClient.rename(itemToBackup.getName(), tempName(itemToBackup.getName()));
                            logger.log(Level.INFO, "Utworzenie pliku tmp: " + tempName(itemToBackup.getName()));
                        } catch (Exception ignore) {
                        }
                    }
                }

                for (BackupFile item : backupItems) {
                    if (item.type != BackupFile.FileType.ftLog && item.type != BackupFile.FileType.ftFolder) {
                        File itemToBackup = new File(dataDir + "/" + item.path);
                        // Only files that exist locally are uploaded; folder and log items are
                        // excluded by the condition above.
                        if (itemToBackup.exists()) {
                            callback.onMessage(activity.getString(R.string.msg_archiving_file) + "\n[" + item.path + "]");
                            logger.log(Level.INFO, "Archwizacja pliku: " + item.path);
                            remoteClient.upload(itemToBackup);
                        }
                    }
                }

                // The logcat dump and the other log items are zipped and uploaded as one archive,
                // and the local zip is deleted afterwards whether or not it was uploaded.
                if (addLog) {
                    dumpSystemLog();
                    archiveLogs(callback);
                    File toUpload = new File(archivePath);
                    if (toUpload.exists()) {
                        callback.onMessage(activity.getString(R.string.msg_archiving_file) + "\n[" + toUpload.getName() + "]");
                        logger.log(Level.INFO, "Archwizacja pliku: " + toUpload.getName());
                        remoteClient.upload(toUpload);
                    }
                    toUpload.delete();
                }

                callback.onMessage(activity.getString(R.string.msg_removing_temp_files));
                // The listing is fetched again because the one taken earlier predates the renames
                // and would not contain the new tmp names.
                filesOnServer = remoteClient.listNames();

                for (BackupFile item : backupItems) {
                    if (item.type != BackupFile.FileType.ftLog && item.type != BackupFile.FileType.ftFolder) {
                        File itemToBackup = new File(dataDir + "/" + item.path);
                        if (containsFile(tempName(itemToBackup.getName()), filesOnServer)) {
                            remoteClient.deleteFile(tempName(itemToBackup.getName()));
                            logger.log(Level.INFO, "Usunięcie pliku tmp: " + tempName(itemToBackup.getName()));
                        }
                    }
                }

                endTime = System.currentTimeMillis();
                logger.log(Level.INFO, "Czas wykonania archiwizacji danych: "
                        + ((endTime - startTime) / 1000.0) + " sekund");

                // remotePath is the slash-joined folder chain from buildSerialPath or buildPath,
                // shown so the user knows where the backup went.
                String message = activity.getString(R.string.msg_archive_finished, remotePath);
                dialogs.showAlertText(activity, activity.getString(R.string.title_information), message);

            } catch (RemoteException2 e) {
                logger.log(Level.SEVERE, e.getMessage(), e);
                dialogs.showFailure(activity, R.string.error_server_connection);
            } catch (Exception e) {
                logger.log(Level.SEVERE, e.getMessage(), e);
                dialogs.showException(activity, R.string.error_archive, e);
            } catch (Throwable throwable) {
                logger.log(Level.SEVERE, throwable.getMessage(), throwable);
                dialogs.showException(activity, R.string.error_archive_unexpected, throwable);
            } finally {
                try {
                    if (remoteClient != null && remoteClient.isConnected()) {
                        remoteClient.disconnect(true);
                        remoteClient = null;
                    }
                } catch (Throwable throwable) {
                    dialogs.showException(activity, R.string.error_archive_disconnect, throwable);
                }
            }
        } else
            dialogs.showFailure(activity, R.string.error_archive_offline);
    }

    /**
     * Set to true by sendFiles when at least one temp file was found and swapped in; the
     * constructor resets it.
     */
    private boolean reloaded = false;

    /**
     * Enters serialNumber, userId and the device id in turn, creating a level only when entering
     * it fails. It returns the joined path: serial "S1", user "u1" and device "d1" give
     * "S1/u1/d1". A failing createDirectory propagates as RemoteException2, which archiveData
     * reports as a server-connection error.
     */
    private String buildSerialPath(RemoteClient remoteClient) throws RemoteException2 {
        try {
            remoteClient.changeDirectory(serialNumber);
        } catch (RemoteException2 e) {
            remoteClient.createDirectory(serialNumber);
            remoteClient.changeDirectory(serialNumber);
        }

        try {
            remoteClient.changeDirectory(userId);
        } catch (RemoteException2 e) {
            remoteClient.createDirectory(userId);
            remoteClient.changeDirectory(userId);
        }

        String devId = getDeviceId();
        try {
            remoteClient.changeDirectory(devId);
        } catch (RemoteException2 e) {
            remoteClient.createDirectory(devId);
            remoteClient.changeDirectory(devId);
        }
        String remoteDir = TextUtils.join("/", serialNumber, userId, devId);

        return remoteDir;
    }

    /**
     * Same as buildSerialPath without the serial level, so user "u1" and device "d1" give "u1/d1".
     */
    private String buildPath(RemoteClient remoteClient) throws RemoteException2 {
        try {
            remoteClient.changeDirectory(userId);
        } catch (RemoteException2 e) {
            remoteClient.createDirectory(userId);
            remoteClient.changeDirectory(userId);
        }

        String devId = getDeviceId();
        try {
            remoteClient.changeDirectory(devId);
        } catch (RemoteException2 e) {
            remoteClient.createDirectory(devId);
            remoteClient.changeDirectory(devId);
        }
        String remoteDir = TextUtils.join("/", userId, devId);

        return remoteDir;
    }

    /**
     * The logger and dialog handler are stored in static fields, so creating a new instance
     * replaces them for all instances.
     */
    public BackupManager(Logger logger, DialogHandler dialogs) {
        reloaded = false;

        initLogger(logger);
        BackupManager.dialogs = dialogs;
    }

    @Override
    public void sendFiles(String dataPath, BackupFile[] backupList) {
        backupItems = backupList;
        dataDir = dataPath;
        archivePath = dataDir + "/files/archiveLog.zip";

        for (BackupFile item : backupItems) {
            File dataFile = new File(dataDir + "/" + item.path);
            File tmpFile = new File(dataDir + "/" + tempName(item.path));

            if (tmpFile.exists()) {
                try {
                    // The old target is removed first because File.renameTo does not replace an
                    // existing file on every platform; folders need the recursive delete.
                    if (dataFile.exists()) {
                        if (dataFile.isDirectory())
                            TextUtils.deleteRecursive(dataFile);
                        else
                            dataFile.delete();
                    }
                    tmpFile.renameTo(dataFile);
                    logger.log(Level.WARNING, "Przeładowanie pliku: " + tmpFile.getPath());
                    reloaded = true;
                } catch (Exception e) {
                    logger.log(Level.SEVERE, "Błąd podczas próby przeładowania pliku", e);
                }
            }
        }

        // kasowanie archiwum danych konta demo.
        File demoArchiveDir = new File(BaseApplication.getInstance().getCacheDir().getAbsolutePath() + "/demoArchive/");
        // Clears any cached demo-account archive left in the app cache directory.
        if(demoArchiveDir.exists()){
            TextUtils.deleteRecursive(demoArchiveDir);
        }
    }

    /**
     * Runs on a worker thread started by authorize. With a non-null serialNumber it restores
     * directly with no prompts. Otherwise it asks for two confirmations and then lets the user
     * restore this device's own backup or choose one from the server listing. The progress
     * reporter is always released, and the completion callback runs only when restoreData returned
     * true.
     */
    private class RestoreTask implements Runnable {
        private final Activity context;
        private final ResourceCallback progress;
        private final String serialNumber, deviceName;
        private final CompletionListener callback;

        private RestoreTask(Activity context, ResourceCallback progress,
                            String serialNumber, String deviceId,
                            CompletionListener callback) {
            this.context = context;
            this.progress = progress;
            this.serialNumber = serialNumber;
            this.deviceName = deviceId;
            this.callback = callback;
        }

        @Override
        public void run() {
            boolean result = false;
            try {
                if (serialNumber != null) {
                    // Direct path: the first folder level is the static serial when it is valid,
                    // otherwise the given device name, and the serialNumber passed to the task is
                    // used as the device-level folder.
                    result = restoreData(progress, hasSerial()?BackupManager.serialNumber:deviceName, serialNumber);
                } else {
                    DialogHandler.ButtonResult choice = dialogs.showConfirmText(context,
                            context.getString(R.string.title_confirm),
                            context.getString(R.string.confirm_restore), false);
                    if (choice == DialogHandler.ButtonResult.YES) {
                        choice = dialogs.showConfirmText(context,
                                context.getString(R.string.title_confirm),
                                context.getString(R.string.confirm_restore_again), false);

                        if (choice == DialogHandler.ButtonResult.YES) {
                            // The result is 0 for the original data, 1 for a manual choice, or
                            // 9999 when Cancel is pressed, which reaches the default branch.
                            int option = showChoice(context, context.getString(R.string.title_restore_source),
                                    new String[]{context.getString(R.string.button_restore_original),
                                            context.getString(R.string.button_restore_manual)}, false);

                            switch (option) {
                                case 0:
                                    //Przywróć dane oryginalne.
                                    result = restoreData(progress, hasSerial() ? BackupManager.serialNumber : null, getDeviceId());
                                    break;
                                case 1:
                                    // listBackups returns the device folders under serial/user; a
                                    // null result means it has already shown an error, so nothing
                                    // more is said here.
                                    String[] backups = listBackups(progress, BackupManager.serialNumber);
                                    if (backups != null) {
                                        if (backups.length > 0) {
                                            // The names are shown in upper case, but backups[pick]
                                            // passes the original-case folder name to restoreData.
                                            int pick = showChoice(context, context.getString(R.string.title_choose_backup), backups, true);
                                            if (pick != -1 && pick != 9999)
                                                result = restoreData(progress, BackupManager.serialNumber, backups[pick]);
                                            else
                                                dialogs.showWarning(context, R.string.msg_operation_cancelled);
                                        } else
                                            dialogs.showWarning(context, R.string.msg_no_backups);
                                    }
                                    break;
                                default:
                                    dialogs.showWarning(context, R.string.msg_operation_cancelled);
                                    break;
                            }
                        } else
                            dialogs.showWarning(context, R.string.msg_operation_cancelled);
                    } else
                        dialogs.showWarning(context, R.string.msg_operation_cancelled);

                    // Only the interactive path notifies an Activity that implements
                    // OnCancelListener, after any restore or cancellation message.
                    if (context instanceof DialogInterface.OnCancelListener) {
                        ((DialogInterface.OnCancelListener) context).onCancel(null);
                    }
                }
            } catch (Throwable throwable) {
                BaseApplication.getProvider().showException(context, R.string.error_restore_task, throwable);
            }
            // Runs after both success and failure so the spinner is always closed; errors from
            // release or from the callback are swallowed.
            try {
                progress.release();
                if (callback != null && result)
                    callback.onSuccess(null);
            } catch (Throwable throwable) {
            }
        }
    }

    @Override
    public void authorize(Activity context, String serialNumber, String deviceId, boolean repeatable, final CompletionListener callback) {
        final BackupManager.RestoreTask task;
        final ResourceCallback callback1;

        activity = context;

        WaitDialog dialog = new WaitDialog(context);
        dialog.setIndeterminate(true);
        dialog.setCancelable(false);
        dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        dialog.show();

        callback1 = new ProgressDialogReporter(dialog, context);
        task = new BackupManager.RestoreTask(context, callback1, serialNumber, deviceId, callback);
        new Thread(task).start();
    }

    /**
     * Runs on the worker thread started by exportData. After one confirmation it runs the optional
     * action and then archiveData, which uploads to the server. A refusal shows a warning and
     * calls onFailure. The activity is notified through OnCancelListener in every path, including
     * errors.
     */
    private class BackupTask implements Runnable {
        private final Activity context;
        private final ResourceCallback progress;
        private final BackupCallback action;
        private final CompletionListener callback;

        private BackupTask(Activity context, ResourceCallback progress, BackupCallback action,
                           CompletionListener callback) {
            this.context = context;
            this.progress = progress;
            this.action = action;
            this.callback = callback;
        }

        @Override
        public void run() {
            try {
                boolean addLog = false;
                DialogHandler.ButtonResult choice = dialogs.showConfirm(context,
                        R.string.title_backup_confirm,
                        R.string.confirm_backup, false);
                if (choice == DialogHandler.ButtonResult.YES) {
                    // Inside this branch the choice is always YES, so a confirmed backup always
                    // includes the log archive.
                    addLog = (choice == DialogHandler.ButtonResult.YES);
                    if (action != null)
                        action.onComplete(progress);

                    progress.onMessage(context.getString(R.string.msg_backup_started));
                    // archiveData reports its own failures in dialogs and does not throw, so
                    // onSuccess follows whenever the user confirmed and the action did not throw.
                    archiveData(progress, addLog);
                    if (callback != null) {
                        progress.onMessage(context.getString(R.string.msg_backup_finished));
                        callback.onSuccess(null);
                    }
                } else {
                    BackupManager.dialogs.showWarning(context, R.string.msg_backup_cancelled);
                    if (callback != null)
                        callback.onFailure(null);
                }

                if (context instanceof DialogInterface.OnCancelListener) {
                    ((DialogInterface.OnCancelListener) context).onCancel(null);
                }
            } catch (Throwable error) {
                if (context instanceof DialogInterface.OnCancelListener) {
                    ((DialogInterface.OnCancelListener) context).onCancel(null);
                }
                BaseApplication.getProvider().showException(context, R.string.error_backup, error);
                if (callback != null)
                    callback.onFailure(null);
            }
            try {
                progress.release();
            } catch (Throwable e) {
            }
        }
    }


    /**
     * Runs on the worker thread started by restoreBackup. It copies database, config and folder
     * items from a local backup folder into ".tmp" siblings under dataDir, and sendFiles swaps
     * them in later. Unless reloading, the user first confirms after seeing the modification time
     * of the first database file.
     */
    private class ImportTask implements Runnable {
        private final Activity context;
        private final ResourceCallback progress;
        private final File from;
        private final CompletionListener callback;
        private final boolean reloading;

        private ImportTask(File from, Activity context, ResourceCallback progress,
                           CompletionListener callback, boolean reloading) {
            this.context = context;
            this.progress = progress;
            this.from = from;
            this.callback = callback;
            this.reloading = reloading;
        }

        @Override
        public void run() {
            try {
                File dbToCheck = null;
                // Only the first database item is used for the date shown in the confirmation; all
                // database items are checked again before copying.
                for (BackupFile item : backupItems) {
                    if (item.type == BackupFile.FileType.ftDatabase) {
                        final File localFile = new File(item.path);
                        dbToCheck = new File(from, localFile.getName());
                        break;
                    }
                }

                if (dbToCheck != null) {
                    if (!dbToCheck.exists())
                        throw new Exception(context.getString(R.string.error_missing_file) + " " + dbToCheck.getAbsolutePath());
                }

                // Converts the file's lastModified milliseconds into a CalendarDate, which is
                // formatted as yyyy-MM-dd HH:mm:ss for the prompt.
                CalendarDate date = DateUtils.fromMillis(dbToCheck.lastModified());

                DialogHandler.ButtonResult choice = null;
                if (!reloading) {
                    String modifyDate = date.format2("yyyy-MM-dd HH:mm:ss");
                    String message = context.getString(R.string.confirm_import_date, modifyDate);
                    choice = BaseApplication.getProvider().showConfirmText(context,
                            context.getString(R.string.title_confirm),
                            message, false);
                }

                // When reloading, the prompt is skipped and the import proceeds; otherwise any
                // answer other than YES ends the task silently, without calling the callback.
                if (choice == DialogHandler.ButtonResult.YES || reloading) {
                    progress.onMessage(context.getString(R.string.msg_import_started));

                    // All database files are required before anything is copied, so a partial
                    // backup folder writes nothing.
                    for (BackupFile item : backupItems) {
                        if (item.type == BackupFile.FileType.ftDatabase) {
                            final File ff = new File(new File(item.path).getName());
                            final File toCheckFile = new File(from, ff.getName());
                            if (!toCheckFile.exists()) {
                                throw new Exception(context.getString(R.string.error_missing_file) + " " + toCheckFile.getName());
                            }
                        }
                    }

                    for (BackupFile item : backupItems) {
                        if (item.type == BackupFile.FileType.ftDatabase || item.type == BackupFile.FileType.ftConfig) {
                            final String fz = new File(item.path).getName();
                            String msg = String.format("%s \n[%s]", context.getString(R.string.msg_restoring_file), fz);
                            progress.onMessage(msg);
                            BaseApplication.getLogger().log(Level.INFO, msg);
                            File fromm = new File(from, new File(item.path).getName());
                            // The source is looked up by base name while the target keeps the
                            // relative path, so "files/app.db" is copied from from/app.db to
                            // dataDir/files/app.tmp.
                            File too = new File(dataDir, tempName(item.path));
                            too.getParentFile().mkdirs();
                            TextUtils.copyFile(fromm, too);
                        }

                        if (item.type == BackupFile.FileType.ftFolder) {
                            final String fz = item.path;
                            String msg = String.format("%s \n[%s]", context.getString(R.string.msg_restoring_file), fz);
                            progress.onMessage(msg);
                            BaseApplication.getLogger().log(Level.INFO, msg);
                            // Folder items keep their relative path on both sides; "files/img" is
                            // copied from from/files/img to dataDir/files/img.tmp.
                            TextUtils.copyDirectory(new File(from, item.path), new File(dataDir, tempName(item.path)));
                        }
                    }
                    progress.onMessage(context.getString(R.string.msg_import_finished));
                    dialogs.showWarning(context, reloading?R.string.msg_import_done_reloading:R.string.msg_import_done);
                    if (callback != null)
                        callback.onSuccess(null);
                }
            } catch (Throwable throwable) {
                BaseApplication.getLogger().log(Level.WARNING, "Błąd podczas odtwarzania danych", throwable);
                BaseApplication.getProvider().showException(context, R.string.error_import, throwable);
            } finally {
                // Releases the spinner on success, on cancellation and on error alike.
                progress.release();
            }
        }
    }

    @Override
    public void importData(File from, Activity context, BackupCallback action, CompletionListener callback) {
        activity = context;

        WaitDialog dialog = new WaitDialog(context);
        dialog.setIndeterminate(true);
        dialog.setCancelable(false);
        dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        dialog.show();

        ResourceCallback callback1 = new ProgressDialogReporter(dialog, context);
        ExportTask task = new ExportTask(from, context, callback1, action, callback);
        new Thread(task).start();
    }


    /**
     * Runs on a worker thread. It calls the required action, creates a dated folder under the
     * target, dumps and zips the logs into it, copies every non-log item into it, and deletes the
     * heap dump. It then reports the folder path and calls onSuccess. Both action and callback are
     * used without null checks, so they must be supplied.
     */
    private class ExportTask implements Runnable {
        private final Activity context;
        private final ResourceCallback progress;
        private final File to;
        private final BackupCallback action;
        private final CompletionListener callback;

        private ExportTask(File to, Activity context, ResourceCallback progress,
                           BackupCallback action, CompletionListener callback) {
            this.context = context;
            this.progress = progress;
            this.to = to;
            this.action = action;
            this.callback = callback;
        }

        @Override
        public void run() {
            try {
                action.onComplete(progress);

                progress.onMessage(context.getString(R.string.msg_preparing_archive));
                // Each 200 ms pause follows a progress message, before the next step starts.
                TextUtils.sleep(200);

                File backupDir = newBackupDir(to);
                backupDir.mkdirs();

                progress.onMessage(context.getString(R.string.msg_dumping_system_log));
                dumpSystemLog();

                DialogHandler.ButtonResult choice = DialogHandler.ButtonResult.YES;
                if (choice == DialogHandler.ButtonResult.YES) {
                    archiveLogs(progress);
                    File archive = new File(archivePath);
                    File target = new File(backupDir, "archiveLog.zip");

                    progress.onMessage(context.getString(R.string.msg_archiving_file) + "\n[" + target.getName() + "]");
                    TextUtils.sleep(200);
                    TextUtils.copyFile(archive, target);
                    // The zip in the data directory is removed once copied, so only the dated
                    // folder keeps this run's log archive.
                    archive.delete();
                } else {
                    BackupManager.dialogs.showAlertText(context, context.getString(R.string.title_export),
                            context.getString(R.string.msg_export_log_skipped));
                }

                for (BackupFile item2 : backupItems) {
                    if (item2.type != BackupFile.FileType.ftLog) {
                        File zrodlo = new File(dataDir, item2.path);
                        if (zrodlo.exists()) {
                            // Folders keep their relative path inside the backup folder, while
                            // files are flattened to their base name, matching the layout
                            // ImportTask reads back; for example, "files/app.db" becomes
                            // backupDir/app.db.
                            File cel = new File(backupDir, zrodlo.isDirectory() ? item2.path : zrodlo.getName());
                            progress.onMessage(context.getString(R.string.msg_archiving_file) + "\n[" + cel.getName() + "]");
                            TextUtils.sleep(200);
                            if (zrodlo.isDirectory())
                                TextUtils.copyDirectory(zrodlo, cel);
                            else
                                TextUtils.copyFile(zrodlo, cel);
                        }
                    }
                }

                // kasowanie pliku dump_oom.hprof
                File dump = new File(dataDir + "/files/log/dump_oom.hprof");
                if (dump.exists()) {
                    try {
                        dump.delete();
                    } catch (Exception e) {
                        logger.log(Level.WARNING, "Błąd podczas kasowania pliku dump_oom.hprof. Przy kolejnej archiwizacji nastąpi ponowienie próby kasowania.");
                    }
                }

                progress.onMessage("");
                BackupManager.dialogs.showAlertText(context,
                        context.getString(R.string.title_export),
                        context.getString(R.string.msg_export_finished) + " " + backupDir.getPath());

                // Reached only when every step above completed without throwing.
                callback.onSuccess(null);

            } catch (Throwable throwable) {
                BaseApplication.getLogger().log(Level.WARNING, "Błąd podczas archiwizacji danych", throwable);
                // Failure is reported to the callback before the error dialog is shown.
                callback.onFailure(null);
                BaseApplication.getProvider().showException(context, R.string.error_export, throwable);
            }
            try {
                progress.release();
            } catch (Throwable throwable) {
            }
        }
    }

    @Override
    public void exportData(Activity context, BackupCallback action, CompletionListener callback) {
        activity = context;

        WaitDialog dialog = new WaitDialog(context);
        dialog.setIndeterminate(true);
        dialog.setCancelable(false);
        dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        dialog.show();

        final ResourceCallback callback1 = new ProgressDialogReporter(dialog, context);
        final BackupManager.BackupTask task = new BackupManager.BackupTask(context, callback1, action, callback);
        new Thread(task).start();
    }

    @Override
    public void showError(Activity parent, String user, String serialNumber) {
        activity = parent;
        userId = user;
        deviceId = LicenseManager.getDeviceId(parent);
        BackupManager.serialNumber = serialNumber;
    }

    /**
     * Sets the user folder and the device folder name that replaces the licence device id (null keeps it).
     */
    public static void setBackupOperator(String deviceName, String user) {
        // The override only takes effect where getDeviceId accepts it (special models, non-empty
        // value); userId set here replaces the value from showError for all later remote paths.
        overrideDeviceId = deviceName;
        userId = user;
    }

    @Override
    public void restoreBackup(File dbBackupDir, Activity context, boolean listBackups, CompletionListener callback, boolean reloading) {
        // Stores the activity, shows a non-cancelable spinner, and starts an ImportTask that
        // copies from dbBackupDir into temp files; the reloading flag skips the confirmation
        // prompt.
        activity = context;

        WaitDialog dialog = new WaitDialog(context);
        dialog.setIndeterminate(true);
        dialog.setCancelable(false);
        dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        dialog.show();

        final ResourceCallback callback1 = new ProgressDialogReporter(dialog, context);
        BackupManager.ImportTask task = new BackupManager.ImportTask(dbBackupDir, context, callback1, callback, reloading);
        new Thread(task).start();
    }

    /**
     * Connection settings are stored encrypted and decrypted once per instance by decode while the
     * object is built; a value that fails to decrypt becomes an empty string and only shows up
     * when openStorage connects.
     */
    final String serverKey = decode("049099074151196018022194212085234032145023048222016201055110157082187158217233191049214128236119097156023160226214095030191142120019232155238228");
    final String remoteDir = decode("103139071142121142145184234049143068156210017111048172133046204042052113042242072193193213127215094249150157165121244204118060235103008252160245");
    final String serverHost = decode("153046099000030022154083191135150084095080160145035148210251080230056098128143094040251118177003232008078226028245197079242184161252172004027018");
    final String serverUser = decode("167006242163032183005102094103130003247073230246143176064100217155183023192096229023074181181051038012085015120187228082011077187178154071057104");
    final String serverPassword = decode("014020145075085049216141193237237241087050073004011184243155110231141096125210251186041137211188182193020228075102221115179173056254086088039151");
    final String remoteRoot = decode("225160172214128094035109255085220078111232045084206233227243123150083042084172026045034252239209022006038032029192018218035027212181222183060071");
    /**
     * port1, offset and port2 are passed unchanged to RemoteClient.connectFtps in the argument
     * positions used by openStorage.
     */
    final int port1 = 989;
    final int offset = 0;
    final int port2 = 991;
    /**
     * The four SFTP values below are used only by the SFTP branch of openStorage.
     */
    final String sftpUser = decode("165003203131155167072219022115189178063045030038239077217184180186206149218200057177064034216177152255041151059230193117018161042047119168192211");
    final String sftpSecret = decode("165003203131155167072219022115189178063045030038239077217184180186206149218200057177064034216177152255041151059230193117018161042047119168192211");
    final String sftpHost = decode("125227156006015029079214170131043120215180108166123008200097089039058016085231019240133015135000215122235125189212053037248104065060188158006149");
    final String sftpKeyFile = decode("147152140164201002101172173247008033125176247202069126239146189178178215083199197021078093026038078201067085123066131232099174197233240104210136");
    final String sftpKeyPass = decode("158155224245212232040196025217231095193059076071084128239231126029228176001144102203031020175083042030076219159199053019021132091080027078018048");

}
