package app.base.common.res;

import pl.com.galnolix.android.androbonownik.R;

/**
 * Layouts of the receipt export screen.
 */
public final class LayoutRes {

    private LayoutRes() {
    }

    public static final int activity_nielsen_info = R.layout.activity_nielsen_info;
}
