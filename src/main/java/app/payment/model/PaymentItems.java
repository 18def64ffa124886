/*
 * Holds the priced items of a payment and totals their values.
 */
package app.payment.model;

import java.util.ArrayList;

import pricing.markup.MarkupProvider.MarkupType;
import pricing.model.PriceModel;
import app.decimal.Decimal;
import app.decimal.Decimals;

public class PaymentItems implements ReceiptPersistable {

	private ArrayList<PriceModel> items = new ArrayList<PriceModel>();

	@Override
	public ArrayList<PriceModel> getItems() {
		return items;
	}
	
	/**
	 * Sums getValueType() starting from ZERO, so an empty list gives ZERO; with onlyDiscounts set,
	 * only items whose markup type is VALUE or MARKUP_VALUE are counted.
	 */
	@Override
	public Decimal getRecord(boolean onlyDiscounts) {
		Decimal value = Decimals.ZERO;
		for(int i = 0; i < items.size(); i++) {
			PriceModel model = items.get(i);
			if( !onlyDiscounts || model.getMarkup().getType() == MarkupType.VALUE || model.getMarkup().getType() == MarkupType.MARKUP_VALUE) {
				value = value.add2(model.getValueType());
			}
		}
		
		return value;
	}
}
