/*
 * Callback pair a DialogFragment uses to report an accepted or rejected result of type T.
 */
package pl.com.galnolix.android.androbonownik.ui.dialogs;

import androidx.fragment.app.DialogFragment;

// Kontrakt obsługi okna dialogowego

public interface SelectionCallback<T> {
    void onAccept(DialogFragment dialog, T result);
    void onReject(DialogFragment dialog, T result);
}
