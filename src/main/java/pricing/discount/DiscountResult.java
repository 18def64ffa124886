package pricing.discount;

import app.decimal.Decimal;
import app.decimal.Decimals;

public class DiscountResult {
    private Decimal  price = Decimals.ZERO;
    private Decimal  totalDiscount = Decimals.ZERO;
    private Decimal  discountValue = Decimals.ZERO;
    private Decimal     totalBrutto = Decimals.ZERO;
    private boolean     rounded = false;

    /**
     * Package-private, so only code in this package builds results; each value passes through
     * Decimals.copyOf. price is the value before the discount, totalBrutto the value after it
     * and discountValue the discount rate actually applied.
     */
    DiscountResult(Decimal price, Decimal totalDiscount, Decimal totalBrutto, Decimal discountValue, boolean rounded) {
        this.price = Decimals.copyOf(price);
        this.totalBrutto = Decimals.copyOf(totalBrutto);
        this.totalDiscount = Decimals.copyOf(totalDiscount);
        this.discountValue = Decimals.copyOf(discountValue);
        this.rounded = rounded;
    }

    public Decimal getDiscountValue() {
        return discountValue;
    }
    
    public Decimal getTotalDiscount() {
        return totalDiscount;
    }
    
    public Decimal getTotalBrutto() {
        return totalBrutto;
    }
}
