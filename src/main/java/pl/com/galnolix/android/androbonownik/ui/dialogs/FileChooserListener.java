package pl.com.galnolix.android.androbonownik.ui.dialogs;

import android.view.View;
import android.widget.Adapter;
import android.widget.AdapterView;

import java.io.File;
import java.io.IOException;

/** This listener helps with the common operations done in a file chooser. It either performs
 * directory navigation, or invokes the given method when a file is selected. */
public abstract class FileChooserListener implements SelectionFragment.ItemActionListener {
	/** Handles directory navigation and invokes the appropriate callback method when a file is
	 * selected. */
	@Override
	public final boolean onItemAction(String tag, AdapterView<?> parent, View view, int position, long id) {
	    // Precondition: every adapter item is a File, otherwise the cast throws.
	    final File file = (File) parent.getItemAtPosition(position);
	    if (file.isDirectory()) {
		    final Adapter adapter = parent.getAdapter();
		    // Navigation only happens with a FileListAdapter. Any other adapter returns false
		    // without calling onDirectoryChosen.
		    if (adapter instanceof FileListAdapter) {
			    ((FileListAdapter) adapter).loadDirectory(file);
			    try {
				    // The callback gets the canonical path. If canonicalizing throws, the result
				    // is false even though the adapter already shows the new directory.
				    return onDirectoryChosen(file.getCanonicalFile());
			    } catch (IOException dontCare) {}
		    }
		    return false;
	    } else {
		    onFileChosen(file);
		    return true;
	    }
    }

	/** Invoked when a file has been selected. */
	protected abstract void onFileChosen(File file);

	/** Invoked when a directory has been selected. */
	protected abstract boolean onDirectoryChosen(File result);

	/** This method does nothing. */
	@Override
	public void onDismissed(String tag) {}
}
