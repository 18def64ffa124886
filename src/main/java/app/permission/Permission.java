/*
 * Lists the operator rights the app can grant, each paired with a display label and the
 * availability states it may take. Every constant is built with Availability.values(), so each
 * right accepts all three states: available, unavailable and available with authorization. The
 * labels are looked up from string resources when the enum class is first initialised, which ties
 * the whole enum to the application context at that moment.
 */
package app.permission;

import app.dialog.BaseApplication;
import pl.com.galnolix.android.androbonownik.R;

public enum Permission {
	/**
	 * Availability.values() returns a new array on each call, so every constant holds its own
	 * array in declaration order.
	 */
	EditWeightcodeFormats       (R.string.perm_edit_weightcode_formats, Availability.values()),
	EditCurrencies              (R.string.perm_edit_currencies, Availability.values()),
	EditCustomers               (R.string.perm_edit_customers, Availability.values()),
	EditOperators               (R.string.perm_edit_operators, Availability.values()),
	EditOperatorProfiles        (R.string.perm_edit_operator_profiles, Availability.values()),
	EditPaymentForms            (R.string.perm_edit_payment_forms, Availability.values()),
	EditProductGroups           (R.string.perm_edit_product_groups, Availability.values()),
	EditProductItems            (R.string.perm_edit_product_items, Availability.values()),
	EditUnitNames               (R.string.perm_edit_unit_names, Availability.values()),
	EditVatRates                (R.string.perm_edit_vat_rates, Availability.values()),
	EditShopInfo                (R.string.perm_edit_shop_info, Availability.values()),
	ShowCashierReport           (R.string.perm_show_cashier_report, Availability.values()),
	ShowSalesReport             (R.string.perm_show_sales_report, Availability.values()),
	Sale                        (R.string.perm_sale, Availability.values()),
	DiscountAndPriceModify      (R.string.perm_discount_and_price_modify, Availability.values()),
	QuantityModifyDecrease      (R.string.perm_quantity_modify_decrease, Availability.values()),
	PriceLevelChange            (R.string.perm_price_level_change, Availability.values()),
	DrawerStatusBrowse          (R.string.perm_drawer_status_browse, Availability.values()),
	CashierReportCreate         (R.string.perm_cashier_report_create, Availability.values()),
	DailyReportCreate           (R.string.perm_daily_report_create, Availability.values()),
	OtherReportCreate           (R.string.perm_other_report_create, Availability.values()),
	ReceiptCancel               (R.string.perm_receipt_cancel, Availability.values()),
	ReceiptItemStorno           (R.string.perm_receipt_item_storno, Availability.values()),
	ReceiptLastItemStorno       (R.string.perm_receipt_last_item_storno, Availability.values()),
	ReceiptsBrowse              (R.string.perm_receipts_browse, Availability.values()),
	InvoicesBrowse              (R.string.perm_invoices_browse, Availability.values()),
	CashIn                      (R.string.perm_cash_in, Availability.values()),
	CashOut                     (R.string.perm_cash_out, Availability.values()),
	InvoiceForReceipt           (R.string.perm_invoice_for_receipt, Availability.values()),
	ReceiptFreeze               (R.string.perm_receipt_freeze, Availability.values()),
	IssueInvoice                (R.string.perm_issue_invoice, Availability.values()),
	InvoiceCancel               (R.string.perm_invoice_cancel, Availability.values()),
	SaleCorrections             (R.string.perm_sale_corrections, Availability.values()),
	DiscountFromList            (R.string.perm_discount_from_list, Availability.values()),
	ClearDatabase               (R.string.perm_clear_database, Availability.values()),
	ArchiveDatabase             (R.string.perm_archive_database, Availability.values()),
	UnarchiveDatabase           (R.string.perm_unarchive_database, Availability.values()),
	ProgramUpgrade              (R.string.perm_program_upgrade, Availability.values()),
	LogBrowse                   (R.string.perm_log_browse, Availability.values()),
	ProgramConfig               (R.string.perm_program_config, Availability.values()),
	ButtonsOnScreenConfig		(R.string.perm_buttons_on_screen_config, Availability.values()),
	AppExit                     (R.string.perm_app_exit, Availability.values());


	/**
	 * Resolved once when the enum class initialises, so it keeps the language of that moment and
	 * does not follow a later locale change.
	 */
	private final String label;
	/**
	 * Availability states this right accepts; here always the full set in declaration order.
	 */
	private final Availability[] statuses;

	Permission(int labelResId, Availability[] statuses) {
		// The application context must already exist when any Permission constant is first
		// touched; if this lookup throws, enum initialisation fails and the class cannot be used
		// after that.
		this.label = BaseApplication.getAppContext().getString(labelResId);
		this.statuses = statuses;
	}
}
