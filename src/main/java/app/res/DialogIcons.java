package app.res;

import pl.com.galnolix.android.androbonownik.R;

/**
 * Icons shown in dialogs.
 */
public final class DialogIcons {

    private DialogIcons() {
    }

    public static final int error = R.drawable.error;
    public static final int ic_default = R.drawable.ic_default;
    public static final int ic_dialog = R.drawable.ic_dialog;
    public static final int ic_dialog_special = R.drawable.ic_dialog_special;
    public static final int ic_terminal = R.drawable.ic_terminal;
    public static final int info = R.drawable.info;
}
