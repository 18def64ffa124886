package app.pos.core.resources;

import pl.com.galnolix.android.androbonownik.R;

/**
 * Icons of the licence manager dialogs.
 */
public final class DialogIcons {

    private DialogIcons() {
    }

    public static final int defaultIcon = R.drawable.default_icon;
    public static final int novitusIcon = R.drawable.novitus_icon;
}
