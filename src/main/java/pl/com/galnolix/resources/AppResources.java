package pl.com.galnolix.resources;

import pl.com.galnolix.android.androbonownik.R;

/**
 * Resources used by the serial port classes.
 */
public final class AppResources {

    private AppResources() {
    }

    /**
     * String resources of the serial port messages.
     */
    public static final class Strings {

        private Strings() {
        }

        public static final int tNative_openError = R.string.tNative_openError;
        public static final int tNative_writeError = R.string.tNative_writeError;
    }
}
