/*
 * Shows an AlertDialog with a single-line EditText, prefilled with the given text, and lets a
 * caller block in awaitResult until the user confirms, cancels or dismisses it. create builds and
 * shows the dialog, which touches views and so belongs on the UI thread. awaitResult polls the
 * shared state every 50 ms and has to run on another thread, because the listeners that end the
 * wait run on the UI thread. The listeners and the poller read and write the state under this
 * instance's monitor.
 */
package pl.com.galnolix.android.androbonownik.ui.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.InputType;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import app.util.TextUtils;

import pl.com.galnolix.android.androbonownik.R;

/**
 * Prosty dialog do wprowadzenia jednolinijkowego tekstu
 */
public class TextInputDialog {
	
	public enum ResultType {
		rtSelected, rtCancelled
	}
	
	public class Result {
		
		public final ResultType resultType;
		public final String text;
		
		private Result(ResultType resultType, String text) {
			this.resultType = resultType;
			this.text = text;
		}
	}
	
	private enum State {
		stWaiting, stCancelled, stSelected
	}

	// Wstępny tekst wpisywany do kontrolki
	private String text; 
	private EditText editText;
	
	private final Activity activity;
	/**
	 * Starts at stWaiting and leaves it once a listener reports. The dismiss listener changes only
	 * stWaiting, so a confirm followed by the automatic dismiss stays stSelected.
	 */
	private State state = State.stWaiting;
	
	
	/**
	 * Konstruktor
	 * 
	 * @param text
	 * @param activity
	 */
	private TextInputDialog(String text, Activity activity) {
		super();
		
		this.text = text;
		this.activity = activity;
	}
	
	private synchronized State getState() {
		return state;
	}
	
	private synchronized void setState(State state) {
		this.state = state;
	}
	

	/**
	 * Tworzy i wyświetla dialog
	 * 
	 * @param cancellable
	 */
	private void showDialog(boolean cancellable) {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);

		builder.setTitle(R.string.commentsToItemDialog_comment_to_item);
		builder.setCancelable(cancellable);
		// Without cancellable there is no cancel button and back does not close the dialog, so the
		// only possible result is rtSelected, unless the dialog is dismissed in some other way.
		if (cancellable) {
			// Cancelling by button and by back press both end the wait as cancelled.
			builder.setNegativeButton(R.string.app_cancel, new CancelClickListener());
			builder.setOnCancelListener(new DismissListener());
		}
		builder.setPositiveButton(R.string.app_ok, new ConfirmClickListener());

		editText = new EditText(activity);
		editText.setText(text, TextView.BufferType.EDITABLE);
		editText.setInputType(InputType.TYPE_CLASS_TEXT);
		editText.setFocusable(true);
		editText.requestFocus();
		
		builder.setView(editText);
		AlertDialog dialog = builder.create();
		// Any other dismissal while still waiting also ends the wait as cancelled, so awaitResult
		// cannot spin forever on a closed dialog.
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface d) {
				synchronized (TextInputDialog.this) {
					if (state == State.stWaiting)
						state = State.stCancelled;
				}
			}
		});
		// Asks for the soft keyboard to open with the dialog.
		if (dialog.getWindow() != null)
			dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
		dialog.show();
	}
	
	/**
	 * Metoda fabryczna
	 * 
	 * @param text
	 * @param activity
	 * @param cancellable
	 */
	public static TextInputDialog create(String text, Activity activity, boolean cancellable) {
		
		TextInputDialog textInputDialog = new TextInputDialog(text, activity);
		textInputDialog.showDialog(cancellable);
		
		return textInputDialog;
	}
	
	public Result awaitResult() {
		// Czekamy aktywnie, az uzytkownik zatwierdzi lub anuluje dialog
		do {
			// Sleeps before the first check, so even an immediate result is seen after at least 50
			// ms.
			TextUtils.sleep(50);
		} while (getState() == State.stWaiting);
		
		ResultType resultType = (getState() == State.stSelected) ? ResultType.rtSelected : ResultType.rtCancelled; 
		return new Result(resultType, this.text);
	}
	
	private class DismissListener implements DialogInterface.OnCancelListener {
		@Override
		public void onCancel(DialogInterface dialog) {
			setState(State.stCancelled);
		}
	}

	private class CancelClickListener implements DialogInterface.OnClickListener {
		@Override
		public void onClick(DialogInterface dialog, int id) {
			setState(State.stCancelled);
		}
	}
	
	private class ConfirmClickListener implements DialogInterface.OnClickListener {
		@Override
		public void onClick(DialogInterface dialog, int id) {
			// The text is written before the synchronized setState, so a poller that sees
			// stSelected through the synchronized getState also sees the new text.
			text = editText.getText().toString();
			setState(State.stSelected);
		}
	}
	
}
