/*
 * Immutable holder for calculateSplit's outputs: the line total after the discount, the discount
 * amount and the unit price used.
 */
package pricing.discount;

import app.decimal.Decimal;

public class PriceSplit {
    
    private final Decimal totalDiscount;
    private final Decimal totalBrutto;
    private final Decimal unitPrice;

    /**
     * Argument order is total, discount, unit price, which is how calculateSplit passes them.
     */
    public PriceSplit(Decimal totalBrutto, Decimal totalDiscount, Decimal unitPrice) {
        this.totalBrutto = totalBrutto;
        this.totalDiscount = totalDiscount;
        this.unitPrice = unitPrice;
    }

    public Decimal getTotalDiscount() {
        return totalDiscount;
    }

    public Decimal getTotalBrutto() {
        return totalBrutto;
    }
    
    
}
