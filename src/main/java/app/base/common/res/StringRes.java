package app.base.common.res;

import pl.com.galnolix.android.androbonownik.R;

/**
 * String resources of the receipt export screen.
 */
public final class StringRes {

    private StringRes() {
    }

    public static final int auto_registration_disabled = R.string.auto_registration_disabled;
    public static final int auto_registration_enabled = R.string.auto_registration_enabled;
    public static final int disabled = R.string.disabled;
    public static final int enabled = R.string.enabled;
    public static final int not_registered = R.string.not_registered;
    public static final int registered = R.string.registered;
    public static final int status_no_response = R.string.status_no_response;
}
