package app.resources;

import pl.com.galnolix.android.androbonownik.R;

/**
 * View ids used by the app dialogs.
 */
public final class ViewIds {

    private ViewIds() {
    }

    public static final int loading_message = R.id.loading_message;
}
