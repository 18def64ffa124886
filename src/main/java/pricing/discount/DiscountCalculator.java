/*
 * Prices a line of count units against a percentage discount and a floor price, under one of three
 * DiscountMode rules. Each mode computes the value after the discount. Where the plain rate would
 * cross the floor, it recomputes the rate to land on the floor and records that in the rounded
 * flag. calculateSplit separately divides a line total into a part after the discount and the
 * discount itself, with a per-unit minimum.
 */
package pricing.discount;

import app.decimal.Decimal;
import app.decimal.Decimals;

public class DiscountCalculator {

    /**
     * Codes 1 to 3 map to the three modes; fromCode falls back to DISCOUNT_IN_VALUE_1 for any
     * other code.
     */
    public enum DiscountMode {
        DISCOUNT_IN_PRICE(1), DISCOUNT_IN_VALUE_1(2), DISCOUNT_IN_VALUE_2(3);

        private final int code;

        private DiscountMode(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }
        
        public static DiscountMode fromCode(int code) {
            for (DiscountMode m : DiscountMode.values()) {
                if (m.code == code) {
                    return m;
                }
            }
            return DISCOUNT_IN_VALUE_1;
        }
    }

    public static DiscountResult calculateDiscount(Decimal discountRate, Decimal unitPrice, Decimal unitPriceRounded, Decimal count, DiscountMode mode) {
        DiscountResult result;
        Decimal value = Decimals.ZERO;
        Decimal rate	= discountRate;	// inicjalizujemy procentem rabatu
        // price rounds unitPrice to 2 places before multiplying, while the modes multiply the
        // unrounded unitPrice, so the two totals can differ by a cent.
        Decimal price	= count.multiply(unitPrice.roundHalfUp(2)).roundHalfUp(2);
        boolean bRate	= true;
        
        if (DiscountMode.DISCOUNT_IN_PRICE == mode) {
            // Compares the discounted unit price with the per-unit floor unitPriceRounded. With
            // rate 50, unitPrice 10.00 and floor 6.00, 5.00 is below 6.00, so rate becomes (1 -
            // 0.6000) × 100 = 40 and the unit price is 6.00. A zero unitPrice keeps the rate.
            if ((Decimals.valueOf(1).subtract(rate.movePoint(-2))).multiply(unitPrice).roundHalfUp(2).compareTo2(unitPriceRounded) < 0) {
                if (!unitPrice.isZero()) {
                    rate = Decimals.ONE.subtract((unitPriceRounded.divideWithRounding(unitPrice, 4, Decimal.Rounding.UP))).movePoint(2);
                }
            } else {
                bRate = false;
            }

            value = Decimals.valueOf(1).subtract(rate.movePoint(-2)).multiply(unitPrice).roundHalfUp(2).multiply(count);
            value = value.roundHalfUp(2);
        } else if (DiscountMode.DISCOUNT_IN_VALUE_1 == mode) {
            // Discounts the whole line total and compares it with floor × count. With unitPrice
            // 10, count 2, rate 50 and floor 6, the value 10.00 is below pr 12.00. rate becomes (1
            // - 12/20) × 100 = 40, and the value is recomputed as 12.00.
            value = Decimals.valueOf(1).subtract(rate.movePoint(-2));
            value = unitPrice.multiply(count).roundHalfUp(2).multiply(value).roundHalfUp(2);
            Decimal pr = unitPriceRounded.multiply(count).roundHalfUp(2);

            // For a rate above 100 the value is negative, and its magnitude is what gets compared
            // with the floor total.
            if (value.isNegative()) {
                if (value.multiply(Decimals.valueOf(-1)).compareTo2(pr) >= 0) {
                    bRate = false;
                } else {
                    if (!unitPrice.multiply(count).isZero()) {
                        rate = Decimals.ONE.subtract((pr.divideWithRounding(unitPrice.multiply(count).roundHalfUp(2), 4, Decimal.Rounding.UP))).movePoint(2);
                    }
                }
            } else {
                if (value.compareTo2(pr) >= 0) {
                    bRate = false;
                } else {
                    if (!unitPrice.multiply(count).isZero()) {
                        rate = Decimals.ONE.subtract((pr.divideWithRounding(unitPrice.multiply(count).roundHalfUp(2), 4, Decimal.Rounding.UP))).movePoint(2);
                    }
                }
            }

            // wartość przeliczana tylko, gdy nie osiągnięto progu
            if (bRate) {
                Decimal factor = Decimals.valueOf(1).subtract(rate.movePoint(-2));

                value = unitPrice.multiply(count).roundHalfUp(2).multiply(factor).roundHalfUp(2);
            }
        } else if (DiscountMode.DISCOUNT_IN_VALUE_2 == mode) {
            Decimal prRate = rate.movePoint(-2);
            Decimal prPrice = count.multiply(unitPrice.roundHalfUp(2)).roundHalfUp(2);
            Decimal prPriceDisc = prPrice.subtract(prPrice.multiply(prRate).roundHalfUp(2));
            // Here the floor is compared with the whole discounted line total, not multiplied by
            // count, and count must be above zero (value is still zero). With count 2, unitPrice
            // 10, rate 80 and floor 5, prPriceDisc 4.00 is below 5.00. rate becomes |(20 - 5)/20|
            // = 75, rounded down to 4 places, and the value is 5.00.
            if ((prPriceDisc.compareTo2(unitPriceRounded) < 0) && count.compareTo2(value) > 0) {
                Decimal price2 = unitPrice.multiply(count).roundHalfUp(2);
                if (!price2.isZero()) {
                    rate = price2.subtract(unitPriceRounded).divideWithRounding(price2, 4, Decimal.Rounding.DOWN).abs().movePoint(2);
                }

                // obliczanie
                prRate = rate.movePoint(-2);
                price2 = unitPrice.multiply(count).roundHalfUp(2);
                value = price2.subtract(price2.multiply(prRate).roundHalfUp(2));
                bRate = true;
            } else {
                // nie obliczamy procentu
                bRate = false;
                value = prPriceDisc;
            }
        }

        // The constructor's order is price, total discount, value after the discount, rate
        // applied, and rounded flag.
        result = new DiscountResult(price, price.subtract(value), value, rate, bRate);
        return result;
    }

    /**
     * Value discount price (the amount) on count units of unit price netto; vat is the lowest unit
     * price. vatType true allows a zero unit price, otherwise at least 0.01. Count 2, netto 10.00,
     * price 5.00: total 15.00, discount 5.00, unit price 7.50.
     */
    public static PriceSplit calculateSplit(Decimal price, Decimal netto, Decimal vat, Decimal count, boolean vatType) {
        PriceSplit result;
        Decimal quant, nett, vatt;
        
        if (vatType) quant = Decimals.ZERO;
        else         quant = Decimals.parse("0.01");

        netto   = count.multiply(netto).roundHalfUp(2);
        
        // When the gap is below the minimum, the minimum per unit is used. With count 2, netto 10,
        // price 20 and vatType false, the gap is 0, vatt becomes 0.02 and quant 0.01. With vat
        // 1.00, vatt then rises to 2.00, giving nett 18.00 and a unit price of 1.00.
        if ((netto.subtract(price)).compareTo2(quant) < 0) {
            vatt = quant.multiply(count).roundHalfUp(2);
        } else {
            vatt = netto.subtract(price);
            quant = vatt.divide(count, 2);
        }
        
        if (quant.compareTo2(vat) < 0) {
            vatt = vat.multiply(count).roundHalfUp(2);
        } else {
            vat = quant;
        }
        
        // reszta do przeliczenia
        nett = netto.subtract(vatt);
        result = new PriceSplit(vatt, nett, vat);
        
        return result;
    }
}
