package pricing.discount;

import app.decimal.Decimal;
import app.decimal.Decimals;

public class DiscountResult {
    private Decimal  price = Decimals.ZERO;
    private Decimal  discount = Decimals.ZERO;
    private Decimal  total = Decimals.ZERO;
    private Decimal     unitPrice = Decimals.ZERO;
    private boolean     rounded = false;

    /**
     * Package-private, so only code in this package builds results; each value passes through
     * Decimals.copyOf.
     */
    DiscountResult(Decimal price, Decimal discount, Decimal unitPrice, Decimal total, boolean rounded) {
        this.price = Decimals.copyOf(price);
        this.unitPrice = Decimals.copyOf(unitPrice);
        this.discount = Decimals.copyOf(discount);
        this.total = Decimals.copyOf(total);
        this.rounded = rounded;
    }

    public Decimal getTotal() {
        return total;
    }
    
    public Decimal getDiscount() {
        return discount;
    }
    
    public Decimal getUnitPrice() {
        return unitPrice;
    }
}
