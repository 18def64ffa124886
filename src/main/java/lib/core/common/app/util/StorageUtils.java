package lib.core.common.app.util;

import android.os.Environment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import app.dialog.BaseApplication;

/**
 * The mounted external storage volumes (internal shared storage and SD cards) with the app's
 * files folder on each.
 */
public final class StorageUtils {

    public static final class StorageVolume {
        /** the app's files folder on the volume, e.g. /storage/X/Android/data/<package>/files */
        public final String path;
        public final boolean removable;
        /** free bytes */
        public final long freeSpace;

        StorageVolume(String path, boolean removable, long freeSpace) {
            this.path = path;
            this.removable = removable;
            this.freeSpace = freeSpace;
        }
    }

    private StorageUtils() {
    }

    public static List<StorageVolume> getStorageVolumes() {
        List<StorageVolume> result = new ArrayList<>();
        // An entry is null for a volume that is not available at the moment.
        for (File dir : BaseApplication.getAppContext().getExternalFilesDirs(null)) {
            if (dir != null && Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState(dir)))
                result.add(new StorageVolume(dir.getAbsolutePath(),
                        Environment.isExternalStorageRemovable(dir), dir.getFreeSpace()));
        }
        return result;
    }
}
