package app.backup;

import java.io.File;

import app.util.TextUtils;

/**
 * A file path tagged with its kind. toString gives the raw path, while normalizedPath normalizes
 * it against File.separator.
 */
public class BackupFile {

    public enum FileType {
        ftDatabase,
        ftConfig,
        ftLog,
        ftFileInfo,
        ftRadLog,
        ftFolder
    }

    public final String path;
    public final FileType type;

    public BackupFile(final String filePath, final FileType fileType) {
        this.path = filePath;
        this.type = fileType;
    }

    String normalizedPath() {
        return TextUtils.normalize(this.path, File.separator);
    }

    @Override
    public String toString() {
        return this.path;
    }
}
