package app.backup;

import resource.callback.ResourceCallback;

/**
 * Receives a ResourceCallback when the operation completes.
 */
public interface BackupCallback {
    void onComplete(ResourceCallback callback);
}
