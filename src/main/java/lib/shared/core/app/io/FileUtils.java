package lib.shared.core.app.io;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.net.URISyntaxException;

/**
 * File system paths for URIs handed back by pickers.
 */
public final class FileUtils {

    private FileUtils() {
    }

    /**
     * The file path of a file: URI, or of a content: URI whose provider reports one (e.g. a
     * gallery image); null when the provider has no path for it.
     */
    public static String getPath(Context context, Uri uri) throws URISyntaxException {
        if ("file".equalsIgnoreCase(uri.getScheme()))
            return uri.getPath();
        if (!"content".equalsIgnoreCase(uri.getScheme()))
            throw new URISyntaxException(uri.toString(), "Unsupported URI scheme");
        String[] projection = {MediaStore.MediaColumns.DATA};
        try (Cursor cursor = context.getContentResolver().query(uri, projection, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                int column = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
                if (column >= 0)
                    return cursor.getString(column);
            }
        }
        return null;
    }
}
