package lib.android.common.res;

import pl.com.galnolix.android.androbonownik.R;

/**
 * Theme attributes of the preference dialogs.
 */
public final class AttrRes {

    private AttrRes() {
    }

    public static final int defStyleAttr = R.attr.dialogPreferenceStyle;
}
