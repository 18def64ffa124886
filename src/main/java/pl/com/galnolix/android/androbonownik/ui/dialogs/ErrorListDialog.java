/*
 * Shows a list of error messages in an alert dialog built by the static show method. While the
 * dialog is open, a Handler polls TAppAndroBiller's message list every two seconds and reloads the
 * adapter when the count changes. OK only dismisses. Clean dismisses, empties the shared message
 * list, clears the connection-error flag and marks a sync as pending. Dismissal by either button
 * removes the pending poll task, which ends the polling.
 */
package pl.com.galnolix.android.androbonownik.ui.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

import pl.com.galnolix.android.androbonownik.R;
import pl.com.galnolix.android.androbonownik.TAppAndroBiller;

public class ErrorListDialog {
	private Fragment fragment;
	private Activity activity;
	private AlertDialog dialog;
	private Handler handler;

	private class OkListener implements DialogInterface.OnClickListener {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			getDialog().dismiss();
		}
	}

	private class CleanListener implements DialogInterface.OnClickListener {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			getDialog().dismiss();

			// These three calls change the shared app state, not just this dialog, so other
			// screens see an empty error list and a pending sync.
			TAppAndroBiller.getInstance().getMessages().clear();
            TAppAndroBiller.getInstance().setConnectionError(false);
            TAppAndroBiller.getInstance().setSyncPending(true);
		}
	}

	private void stopPolling(Runnable pollTask, DialogInterface dialogInterface) {
        handler.removeCallbacks(pollTask);
    }

	/**
	 * Builds and displays the dialog at once. The returned instance only gives access to the
	 * dialog.
	 */
	public static ErrorListDialog show(Fragment fragment, List<String> list) {
		ErrorListDialog instance = new ErrorListDialog();
		instance.setUp(fragment, list);
		return instance;
	}
	
	private void setUp(Fragment fragment, List<String> list) {
		AlertDialog.Builder builder = new AlertDialog.Builder(fragment.getContext());
		this.fragment = fragment;
		activity = fragment.getActivity();
		// ArrayAdapter keeps and edits the list it is given, so it gets a copy. Its clear and
		// addAll then never touch the caller's list.
		final List<String> errors = new ArrayList<>(list);
		
		builder.setTitle(R.string.error_list_name);
		builder.setNegativeButton(R.string.error_clean, new CleanListener());
		builder.setPositiveButton(R.string.app_ok, new OkListener());
		
		LayoutInflater inflater = 
				(LayoutInflater) activity.getLayoutInflater();
		View layout = inflater.inflate(
				R.layout.dialog_error_list,
				(ViewGroup) activity.findViewById(R.id.error_list_root)
		);

		final ArrayAdapter<String> adapter = new ArrayAdapter<>(
				fragment.getContext(),
				R.layout.dialog_error_list_item,
				errors);
		
		final ListView listView = (ListView) layout.findViewById(R.id.error_list);
		listView.setAdapter(adapter);
		
		builder.setView(layout);

        dialog = builder.show();

        // A Handler created this way binds to the current thread's Looper, so setUp must run on a
        // thread that has one, such as the UI thread.
        handler = new Handler();

        // Refreshes the list every 2 seconds while the dialog is shown
        final Runnable pollTask = new Runnable() {
            @Override
            public void run() {
                final List<String> updatedErrors = TAppAndroBiller.getInstance().getMessages();
                // Only a change in size triggers a reload. If messages are replaced but the count
                // stays the same, the list is not redrawn.
                if (updatedErrors.size() != adapter.getCount() && activity != null) {
                    activity.runOnUiThread(() -> {
                        // Checked before clearing. With 5 rows and the last visible position at 4,
                        // atBottom is true, so after growing to 7 the list jumps to row 6.
                        boolean atBottom = listView.getLastVisiblePosition() == adapter.getCount() - 1;
                        adapter.clear();
                        // Copied again, because adapter.clear on the shared list would otherwise
                        // wipe the app's messages on the next reload.
                        adapter.addAll(new ArrayList<>(updatedErrors));
                        adapter.notifyDataSetChanged();
                        if (atBottom) {
                            listView.setSelection(updatedErrors.size() - 1);
                        }
                    });
                }
                // Reschedules itself unconditionally, so the loop only ends when stopPolling
                // removes it.
                handler.postDelayed(this, 2000);
            }
        };

        // The first poll runs as soon as the looper is free, not after two seconds.
        handler.post(pollTask);

        dialog.setOnDismissListener(d -> stopPolling(pollTask, d));

    }

	public AlertDialog getDialog() {
		return dialog;
	}
	
}
