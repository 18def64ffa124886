package app.permission;

import app.dialog.BaseApplication;
import app.res.StringRes;

/**
 * Permissions, each with a display label and the availability levels it may take.
 */
public enum Permission {
	/**
	 * Every constant currently allows all three levels. values() returns a fresh array on each
	 * call, so each constant holds its own copy.
	 */
	EditWeightcodeFormats       (StringRes.perm_edit_weightcode_formats, Availability.values()),
	EditCurrencies              (StringRes.perm_edit_currencies, Availability.values()),
	EditCustomers               (StringRes.perm_edit_customers, Availability.values()),
	EditOperators               (StringRes.perm_edit_operators, Availability.values()),
	EditOperatorProfiles        (StringRes.perm_edit_operator_profiles, Availability.values()),
	EditPaymentForms            (StringRes.perm_edit_payment_forms, Availability.values()),
	EditProductGroups           (StringRes.perm_edit_product_groups, Availability.values()),
	EditProductItems            (StringRes.perm_edit_product_items, Availability.values()),
	EditUnitNames               (StringRes.perm_edit_unit_names, Availability.values()),
	EditVatRates                (StringRes.perm_edit_vat_rates, Availability.values()),
	EditShopInfo                (StringRes.perm_edit_shop_info, Availability.values()),
	ShowCashierReport           (StringRes.perm_show_cashier_report, Availability.values()),
	ShowSalesReport             (StringRes.perm_show_sales_report, Availability.values()),
	Sale                        (StringRes.perm_sale, Availability.values()),
	DiscountAndPriceModify      (StringRes.perm_discount_and_price_modify, Availability.values()),
	QuantityModifyDecrease      (StringRes.perm_quantity_modify_decrease, Availability.values()),
	PriceLevelChange            (StringRes.perm_price_level_change, Availability.values()),
	DrawerStatusBrowse          (StringRes.perm_drawer_status_browse, Availability.values()),
	CashierReportCreate         (StringRes.perm_cashier_report_create, Availability.values()),
	DailyReportCreate           (StringRes.perm_daily_report_create, Availability.values()),
	OtherReportCreate           (StringRes.perm_other_report_create, Availability.values()),
	ReceiptCancel               (StringRes.perm_receipt_cancel, Availability.values()),
	ReceiptItemStorno           (StringRes.perm_receipt_item_storno, Availability.values()),
	ReceiptLastItemStorno       (StringRes.perm_receipt_last_item_storno, Availability.values()),
	ReceiptsBrowse              (StringRes.perm_receipts_browse, Availability.values()),
	InvoicesBrowse              (StringRes.perm_invoices_browse, Availability.values()),
	CashIn                      (StringRes.perm_cash_in, Availability.values()),
	CashOut                     (StringRes.perm_cash_out, Availability.values()),
	InvoiceForReceipt           (StringRes.perm_invoice_for_receipt, Availability.values()),
	ReceiptFreeze               (StringRes.perm_receipt_freeze, Availability.values()),
	IssueInvoice                (StringRes.perm_issue_invoice, Availability.values()),
	InvoiceCancel               (StringRes.perm_invoice_cancel, Availability.values()),
	SaleCorrections             (StringRes.perm_sale_corrections, Availability.values()),
	DiscountFromList            (StringRes.perm_discount_from_list, Availability.values()),
	ClearDatabase               (StringRes.perm_clear_database, Availability.values()),
	ArchiveDatabase             (StringRes.perm_archive_database, Availability.values()),
	UnarchiveDatabase           (StringRes.perm_unarchive_database, Availability.values()),
	ProgramUpgrade              (StringRes.perm_program_upgrade, Availability.values()),
	LogBrowse                   (StringRes.perm_log_browse, Availability.values()),
	ProgramConfig               (StringRes.perm_program_config, Availability.values()),
	ButtonsOnScreenConfig		(StringRes.perm_buttons_on_screen_config, Availability.values()),
	AppExit                     (StringRes.perm_app_exit, Availability.values());


	private final String label;
	private final Availability[] statuses;

	/**
	 * The label is resolved once, when the enum class first initializes. So
	 * BaseApplication.getAppContext() must already return a context before any Permission is
	 * touched, and labels keep the language active at that moment.
	 */
	Permission(int labelResId, Availability[] statuses) {
		this.label = BaseApplication.getAppContext().getString(labelResId);
		this.statuses = statuses;
	}
}
