/*
 * Builds the list of VAT rates from a table of rate records and, optionally, a table of letter
 * rows, keeping two lookup maps between a letter's char code and an integer rate. The lookups scan
 * the list in order and return the first match or null.
 */
package app.gastro.set;

import android.annotation.SuppressLint;
import android.util.SparseArray;

import udr.model.DataException;
import udr.model.UdrStruct;
import udr.model.UdrTable;
import app.decimal.Decimal;
import app.decimal.Decimals;

@SuppressLint("UseSparseArrays") public class VatRateList extends ElementList<VatRate> {
	public final boolean pricesIncludeVat;
	public final boolean allowEmpty;
	private SparseArray<Integer> letterToRate = new SparseArray<>();
	private SparseArray<Integer> rateToLetter = new SparseArray<>();

	public VatRateList(UdrTable vatRates, UdrTable vatLetters, boolean pricesIncludeVat, boolean allowEmpty) throws DataException {
		this.pricesIncludeVat = pricesIncludeVat;
		this.allowEmpty = allowEmpty;
		for(int index = 0; index < vatRates.getCount(); index++) {
			UdrStruct rec = vatRates.getRecord(index);
			VatRate rate = new VatRate(rec);
			add(rate);
		}
		if(vatLetters != null) {
			for(int index = 0; index < vatLetters.getCount(); index++) {
				UdrStruct rec = vatLetters.getRecord(index);
				String letter = rec.getString("Letter");
				Decimal value = Decimals.ofBigDecimal(rec.getDecimal("Value"));
				// Rows with an empty letter are skipped and only the first character counts; a
				// later row with the same letter or value overwrites the earlier mapping.
				if(letter.length() > 0) {
					char sLetter = letter.charAt(0);
					int iValue = value.intValue();
					letterToRate.put(sLetter, iValue);
					rateToLetter.put(iValue, (int) sLetter);
				}
			}
		}
	}

	public VatRate findByVatRateId(int vatRateId) {
		for(VatRate item : getItems())
			if(item.getVatRateId() == vatRateId)
				return item;
		return null;
	}

	/**
	 * Compares against getRoundedValue, so pass a whole percent or a marker: 23 finds a rate
	 * stored as 0.23, and -3 finds an exempt one.
	 */
	public VatRate findByRate(int rate) {
		for(VatRate vatRate : getItems())
			if(vatRate.getRoundedValue() == rate)
				return vatRate;
		return null;
	}
}
