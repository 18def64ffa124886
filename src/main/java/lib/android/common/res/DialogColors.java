package lib.android.common.res;

import pl.com.galnolix.android.androbonownik.R;

/**
 * Colours of the module screens.
 */
public final class DialogColors {

    private DialogColors() {
    }

    public static final int WARNING_BACKGROUND = R.color.WARNING_BACKGROUND;
    public static final int WARNING_TEXT = R.color.WARNING_TEXT;
}
