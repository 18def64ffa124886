/*
 * Groups pricing-query state into small nested holder objects, each created once per instance with
 * null references or empty arrays. The nested classes are inner rather than static, so each holder
 * keeps a reference to the PaymentQueryFilters that created it. The fields are package-private so
 * code in the same package can reach them.
 */
package app.payment.model;

import pos.core.app.customer.Customer;
import pricing.model.PricingContext;
import pricing.model.PricingContext.PricingListener;
import pricing.model.PricingInput;
import pricing.model.PricingMarker;
import pricing.model.PricingResult;

public class PaymentQueryFilters implements PricingContext {
	
	class NameHolder {
		String name = null;
	}
	class CustomerFilterBlock extends NameHolder {
		private Customer customer = null;
		private Customer[] records = new Customer[0];
		private Customer[] extraRecords = new Customer[0];
	}
	class ProductFilterBlock extends NameHolder {
		public PricingInput input = null;
	}
	class ItemSlot { 
		private PricingResult result = null;
	}
	class ItemArrayHolder implements PricingListener {
		/**
		 * Each of the nine marker arrays starts empty rather than null, so a loop over any of them
		 * runs zero times until it is replaced.
		 */
		private PricingMarker[] markersA = new PricingMarker[0];
		private PricingMarker[] markersB = new PricingMarker[0];
		private PricingMarker[] markersC = new PricingMarker[0];
		private PricingMarker[] markersD = new PricingMarker[0];
		private PricingMarker[] markersE = new PricingMarker[0];
		private PricingMarker[] markersF = new PricingMarker[0];
		private PricingMarker[] markersG = new PricingMarker[0];
		private PricingMarker[] markersH = new PricingMarker[0];
		private PricingMarker[] markersI = new PricingMarker[0];
	}
	
	NameHolder nameBlock = new NameHolder();
	CustomerFilterBlock customerBlock = new CustomerFilterBlock();
	ProductFilterBlock productBlock = new ProductFilterBlock();
	ItemSlot itemBlock = new ItemSlot();
	PricingListener itemArrays = new ItemArrayHolder();

}
