package lib.android.common.res;

import pl.com.galnolix.android.androbonownik.R;

/**
 * View ids of the module screens.
 */
public final class ViewIds {

    private ViewIds() {
    }

    public static final int CHECKBOX = R.id.CHECKBOX;
    public static final int DESCRIPTION = R.id.DESCRIPTION;
    public static final int DESCRIPTION_TOGGLE = R.id.DESCRIPTION_TOGGLE;
    public static final int EMPTY_TEXT = R.id.EMPTY_TEXT;
    public static final int FISCAL_DATE = R.id.FISCAL_DATE;
    public static final int IP_ADDRESS = R.id.IP_ADDRESS;
    public static final int LIST = R.id.LIST;
    public static final int NAME = R.id.NAME;
    public static final int ORDER_BUTTON = R.id.ORDER_BUTTON;
    public static final int PAGER = R.id.PAGER;
    public static final int PRICE = R.id.PRICE;
    public static final int RECYCLER = R.id.RECYCLER;
    public static final int TABS = R.id.TABS;
    public static final int TOTAL = R.id.TOTAL;
}
