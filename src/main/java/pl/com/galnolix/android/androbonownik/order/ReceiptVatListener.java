/*
 * Callback that receives the product set whose VAT has changed.
 */
package pl.com.galnolix.android.androbonownik.order;

public interface ReceiptVatListener {
    void onVatChanged(ProductSet productSet);
}
