package lib.android.common.res;

import pl.com.galnolix.android.androbonownik.R;

/**
 * Layouts of the module screens.
 */
public final class Layouts {

    private Layouts() {
    }

    public static final int LIST_HEADER = R.layout.list_header;
    public static final int MAIN = R.layout.main;
    public static final int MODULES = R.layout.modules;
    public static final int MODULE_ITEM = R.layout.module_item;
}
