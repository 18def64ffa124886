package lib.android.common.res;

import pl.com.galnolix.android.androbonownik.R;

/**
 * Layouts of the preference dialogs.
 */
public final class LayoutRes {

    private LayoutRes() {
    }

    public static final int dialog = R.layout.dialog;
}
