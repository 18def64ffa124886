/*
 * Declares a Decimal-returning getRecord taking an updated flag, plus a PriceModel item list.
 */
package app.payment.model;

import java.util.ArrayList;

import app.decimal.Decimal;
import pricing.model.PriceModel;

public interface ReceiptPersistable {

    public Decimal getRecord(boolean updated);

    public ArrayList<PriceModel> getItems();

}
