package app.backup;

import android.app.Activity;

import java.io.File;

import app.common.CompletionListener;

/**
 * Backup operations. Results come back through the given listeners and callbacks rather than
 * through return values.
 */
public interface BackupService {
     void authorize(
         final Activity context,
         final String serial,
         final String pin,
         final boolean newData,
         final CompletionListener callback);

    void sendFiles(final String remoteFolder, BackupFile[] files);

    void exportData(
        final Activity context,
        final BackupCallback backupCallback,
        final CompletionListener restartCallback);

    void importData(
        final File archiveFile,
        final Activity context,
        final BackupCallback backupCallback,
        final CompletionListener restartCallback);

    void showError(final Activity context, final String title, final String message);

    /**
     * bShowProgress selects whether progress is shown while the archive is restored.
     */
    void restoreBackup(
         final File archiveFile,
         final Activity context,
         final boolean bShowProgress,
         final CompletionListener callback,
         final boolean isLowerDatamodulFixNeeded);
}
