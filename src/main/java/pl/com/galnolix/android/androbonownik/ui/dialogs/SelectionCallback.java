package pl.com.galnolix.android.androbonownik.ui.dialogs;

import androidx.fragment.app.d_2;

// Kontrakt obsługi okna dialogowego

public interface SelectionCallback<T> {
    /**
     * Both callbacks receive the dialog together with its result value.
     */
    void onAccept(d_2 dialog, T result);
    void onReject(d_2 dialog, T result);
}
