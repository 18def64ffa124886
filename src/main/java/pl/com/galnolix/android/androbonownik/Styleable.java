package pl.com.galnolix.android.androbonownik;

import pl.com.galnolix.android.androbonownik.R;

/**
 * Styleable attribute arrays of the custom preferences.
 */
public final class Styleable {

    private Styleable() {
    }

    public static final int[] NumberPickerPreference = R.styleable.NumberPickerPreference;
}
