/*
 * Holds one shared, lazily created instance through which GastrosetFragment receives the product
 * set and the receipt item it edits. Callers fill the fields before they show that fragment.
 */
package pl.com.galnolix.android.androbonownik.gastroset.adapter;

import pl.com.galnolix.android.androbonownik.receipt.ReceiptItem;
import pl.com.galnolix.android.androbonownik.order.ProductSet;

class SessionHolder {
	private static SessionHolder instance;
	
	ProductSet gastroSet = null;
	ReceiptItem selectedItem = null;
	
	private SessionHolder() {
	}
	
	static SessionHolder getInstance() {
		if (instance == null) {
			instance = new SessionHolder();
		}
		return instance;
	}
}
