package app.resources;

import pl.com.galnolix.android.androbonownik.R;

/**
 * String resources used by the application base class.
 */
public final class StringRes {

    private StringRes() {
    }

    public static final int license_expired_on = R.string.license_expired_on;
    public static final int license_registration = R.string.license_registration;
    public static final int trial_elapsed = R.string.trial_elapsed;
    public static final int trial_expired = R.string.trial_expired;
    public static final int trial_length = R.string.trial_length;
}
