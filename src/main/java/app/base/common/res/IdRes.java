package app.base.common.res;

import pl.com.galnolix.android.androbonownik.R;

/**
 * View ids of the receipt export screen.
 */
public final class IdRes {

    private IdRes() {
    }

    public static final int auto_registration_row = R.id.auto_registration_row;
    public static final int auto_registration_status = R.id.auto_registration_status;
    public static final int cancelled_count = R.id.cancelled_count;
    public static final int diagnostic_date = R.id.diagnostic_date;
    public static final int enabled_status = R.id.enabled_status;
    public static final int fiscal_address = R.id.fiscal_address;
    public static final int fiscal_address_label = R.id.fiscal_address_label;
    public static final int progress_bar = R.id.progress_bar;
    public static final int progress_label = R.id.progress_label;
    public static final int receipt_count = R.id.receipt_count;
    public static final int register_button = R.id.register_button;
    public static final int registered_status = R.id.registered_status;
    public static final int registration_date = R.id.registration_date;
    public static final int return_count = R.id.return_count;
    public static final int sales_amount = R.id.sales_amount;
    public static final int shop_address = R.id.shop_address;
    public static final int status = R.id.status;
    public static final int terminal_info = R.id.terminal_info;
}
