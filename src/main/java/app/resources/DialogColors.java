package app.resources;

import pl.com.galnolix.android.androbonownik.R;

/**
 * Colours used by the app dialogs.
 */
public final class DialogColors {

    private DialogColors() {
    }

    public static final int divider_accent = R.color.divider_accent;
    public static final int divider_default = R.color.divider_default;
}
