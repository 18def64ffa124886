package app.resources;

import pl.com.galnolix.android.androbonownik.R;

/**
 * Layouts used by the app dialogs.
 */
public final class Layouts {

    private Layouts() {
    }

    public static final int loading_dialog = R.layout.loading_dialog;
}
