/*
 * Records which hardware model the app runs on and answers capability questions from it. Each enum
 * constant carries a product name, a brand name and a decimal rate, which is one for most models
 * and 0.88 or 0.85 for three of them. The checks are switch tables over the model, and the six
 * checks after the two-model one all return the K-series result.
 */
package app.device;

import app.decimal.Decimal;
import app.decimal.Decimals;

public class PosDevice {

	private static final Decimal RATE_88 = Decimals.parse("0.88");
	private static final Decimal RATE_85 = Decimals.parse("0.85");

	public enum DeviceModel {
		Common("mPos", "mPOS", Decimals.ONE),
		CommonPortrait("mPos", "mPOS", Decimals.ONE),
		K17_Next("K17", "NEXT", Decimals.ONE),
		K17_NextOnline("K17", "NEXTOnline", Decimals.ONE),
		K19_One("K17", "ONE", Decimals.ONE),
		K30_NextPro("NextPro", "NEXTOnline", RATE_88),
		K31_OnePro("OnePro", "ONE", Decimals.ONE),
		NexGo("NexGO", "", RATE_85),
		Pax("Pax", "", RATE_85),
		Sunmi("elzAPPos", "ELZAB",  Decimals.ONE),
		SunmiPortrait("elzAPPos", "ELZAB",  Decimals.ONE),
		K2Pay("K2Pay", "",  Decimals.ONE);

		private final String productName;
		private final String brandName;
		private final Decimal rate;

		DeviceModel(String productName, String brandName, Decimal rate) {
			this.productName = productName;
			this.brandName = brandName;
			this.rate = rate;
		}
		/**
		 * Identity comparison is enough because enum constants are singletons; a null array or an
		 * empty argument list gives false.
		 */
		public boolean isAnyOf(DeviceModel ... models) {
			if(models == null)
				return false;
			for(DeviceModel model : models) {
				if(model == this)
					return true;
			}
			return false;
		}
	}

	private DeviceModel model = null;

	public PosDevice(DeviceModel model) {
		this.model = model;
	}

	public DeviceModel getModel() {
		return model;
	}

	public boolean isKSeries() {
		boolean result;
		// Requires a non-null model: switching on a null enum throws NullPointerException, and the
		// same holds for the other switch checks.
		switch(getModel()) {
			case K17_Next:
			case K17_NextOnline:
			case K19_One:
			case K30_NextPro:
			case K31_OnePro:
				result = true;
				break;
			default:
				result = false;
				break;
		}
		return result;
	}

	public boolean isOnlineCapable() {
		boolean result;
		switch(getModel()) {
			// The same set as isKSeries without K17_Next.
			case K17_NextOnline:
			case K19_One:
			case K30_NextPro:
			case K31_OnePro:
				result = true;
				break;
			default:
				result = false;
				break;
		}
		return result;
	}

	public boolean isSunmi() {
		boolean result;
		switch(getModel()) {
			case Sunmi:
			case SunmiPortrait:
				result = true;
				break;
			default:
				result = false;
				break;
		}
		return result;
	}

	/**
	 * The K series are the maker's own fiscal terminals; every other model is a general device.
	 */
	public boolean isNovitusFamily() {
		return isKSeries();
	}

	public boolean isDedicatedTerminal() {
		return isKSeries();
	}

	public boolean isTerminal() {
		return isKSeries();
	}

	public boolean isFiscal() {
		return isKSeries();
	}

	public boolean isSpecialModel() {
		return isKSeries();
	}

	public boolean isFullScreen() {
		return isKSeries();
	}
}
