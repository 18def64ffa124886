package lib.android.common.res;

import pl.com.galnolix.android.androbonownik.R;

/**
 * String resources of the module screens and preference dialogs.
 */
public final class StringRes {

    private StringRes() {
    }

    public static final int ERROR_PREFIX = R.string.ERROR_PREFIX;
    public static final int HIDE_DESCRIPTION = R.string.HIDE_DESCRIPTION;
    public static final int SELECT_MODULE_WARNING = R.string.SELECT_MODULE_WARNING;
    public static final int SHOW_DESCRIPTION = R.string.SHOW_DESCRIPTION;
    public static final int TOTAL_FORMAT = R.string.TOTAL_FORMAT;
    public static final int negativeButtonText = R.string.negativeButtonText;
    public static final int positiveButtonText = R.string.positiveButtonText;
}
