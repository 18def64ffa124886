/*
 * Holds one BigDecimal and performs the Decimal arithmetic on it, with each arithmetic call
 * returning a new instance. Parsing treats a comma as the decimal separator. Formatting goes
 * through DecimalFormat, using symbols from the default locale or the shared Decimals symbols when
 * those are set. Division and the two rounding methods turn the Rounding enum into a RoundingMode.
 * round and roundHalfUp count significant digits on the stripped absolute value and put the sign
 * back at the end. equals, hashCode and compareTo compare numeric value only, so scale does not
 * matter.
 */
package app.decimal;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.MathContext;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

class DecimalValue implements Decimal {
    private BigDecimal value = null;

    DecimalValue(double number) {
        // new BigDecimal(double) keeps the exact binary expansion, so 0.1 is held as
        // 0.1000000000000000055511151231257827021181583404541015625 rather than 0.1.
        value = new BigDecimal(number);
    }
    DecimalValue(int number) {
        value = new BigDecimal(number);
    }
    DecimalValue(long number) {
        value = new BigDecimal(number);
    }
    DecimalValue(String text) {
        // Blank or whitespace-only text gives zero instead of an exception; a null text throws
        // NullPointerException from trim.
        if (text.trim().length() == 0) {
            value = new BigDecimal(0);
            return;
        }

        // The comma is the decimal separator: "12,5" becomes "12.5", ",5" becomes ".5" (0.5), and
        // "1," splits into one part and parses as 1. Two or more commas throw
        // NumberFormatException, while a dot is passed straight to BigDecimal, so "12.5" also
        // parses.
        String[] split = text.trim().split(",");

        BigDecimal decimal = null;
        if (split.length == 1) {
            decimal = new BigDecimal(split[0]);
        } else if (split.length == 2) {
            decimal = new BigDecimal(split[0] + "." + split[1]);
        } else {
            throw new NumberFormatException();
        }

        value = decimal;
    }
    DecimalValue(BigDecimal decimal) {
        // add(ZERO) returns a result of scale max(scale, 0), so a negative-scale input such as
        // 1.2E+3 is stored as 1200, while 1.50 keeps its scale.
        value = decimal.add(BigDecimal.ZERO); // klonowanie, dla bezpieczeństwa
    }
    DecimalValue(Decimal decimal) {
        value = decimal.toBigDecimal().add(BigDecimal.ZERO); // klonowanie, dla bezpieczeństwa
    }

    @Override
    public String format(String pattern) {

        var symbols = new DecimalFormatSymbols(Locale.getDefault());
        symbols.setDecimalSeparator('.');

        // When shared symbols exist they replace the local set entirely, so the '.' set above
        // applies only when Decimals supplies none.
        if (Decimals.getSymbols() != null)
            symbols = Decimals.getSymbols();

        var df = new DecimalFormat(pattern, symbols);
        try {
            // DecimalFormat rounds half even by default, so pattern "0.0" turns 0.25 into 0.2 and
            // 0.35 into 0.4; any formatting failure is rethrown as NumberFormatException with the
            // same message.
            return df.format(value);
        } catch (Exception e) {
            throw new NumberFormatException(e.getMessage());
        }
    }

    @Override
    public Decimal subtract(Decimal other) {
        return new DecimalValue(this.value.subtract(other.toBigDecimal()));
    }

    @Override
    public Decimal multiply(Decimal other) {
        return new DecimalValue(this.value.multiply(other.toBigDecimal()));
    }

    @Override
    public Decimal movePoint(int number) {
        // A positive count moves the point right (1.23 with 2 gives 123), a negative count moves
        // it left (1.23 with -2 gives 0.0123), and zero returns a copy.
        if (number > 0)
            return new DecimalValue(this.value.movePointRight(number));
        else if (number < 0)
            return new DecimalValue(this.value.movePointLeft(-number));
        else
            return new DecimalValue(this);
    }

    @Override
    public Decimal add(Decimal other) {
        return new DecimalValue(this.value.add(other.toBigDecimal()));
    }

    @Override
    public Decimal add2(Decimal other) {
        return add(other);
    }

    @Override
    public Decimal plus(Decimal other) {
        return add(other);
    }

    @Override
    public boolean equals(Object object) {
        // Only another DecimalValue can be equal, and the test is numeric, so 1.0 equals 1.00 even
        // though BigDecimal.equals would say no.
        if (object instanceof DecimalValue) {
            DecimalValue other = (DecimalValue) object;
            return (this.compareTo(other)) == 0;
        }

        return false;
    }

    @Override
    public int hashCode() {
        // Stripping trailing zeros makes 1.0 and 1.00 hash alike, which keeps hashCode in line
        // with equals; zero of any scale maps straight to 0.
        return isZero() ? 0 : this.value.stripTrailingZeros().hashCode();
    }

    @Override
    public Decimal divide(Decimal other, int scale) {
        // Rounds half up to scale fraction digits, e.g. 2 / 3 at scale 2 gives 0.67.
        return divideWithRounding(other, scale, Rounding.HALF_UP);
    }

    @Override
    public double doubleValue() {
        return this.value.doubleValue();
    }

    @Override
    public int intValue() {
        // The fraction is dropped toward zero: 2.9 gives 2 and -2.9 gives -2.
        return this.value.intValue();
    }

    @Override
    public boolean isNegative() {
        return this.value.compareTo(BigDecimal.ZERO) < 0;
    }

    @Override
    public Decimal abs() {
        return new DecimalValue(this.value.abs());
    }

    @Override
    public Decimal divideWithRounding(Decimal other, int scale, Rounding rounding) {
        // A zero divisor is caught first, so the error carries this message rather than
        // BigDecimal's own.
        if (other.isZero())
            throw new ArithmeticException("Próba dzielenia przez 0");

        switch (rounding) {
            case CEILING:
                return new DecimalValue(this.value.divide(other.toBigDecimal(), scale, RoundingMode.CEILING));
            case DOWN:
                return new DecimalValue(this.value.divide(other.toBigDecimal(), scale, RoundingMode.DOWN));
            case FLOOR:
                return new DecimalValue(this.value.divide(other.toBigDecimal(), scale, RoundingMode.FLOOR));
            case HALF_DOWN:
                return new DecimalValue(this.value.divide(other.toBigDecimal(), scale, RoundingMode.HALF_DOWN));
            case HALF_UP:
                return new DecimalValue(this.value.divide(other.toBigDecimal(), scale, RoundingMode.HALF_UP));
            case UP:
                return new DecimalValue(this.value.divide(other.toBigDecimal(), scale, RoundingMode.UP));
            default:
                throw new ArithmeticException();
        }
    }

    @Override
    public boolean isZero() {
        return this.value.compareTo(BigDecimal.ZERO) == 0;
    }

    @Override
    public BigDecimal toBigDecimal() {
        return this.value.add(BigDecimal.ZERO); // klonowanie, dla bezpieczeństwa
    }

    /**
     * precision is the number of fraction digits to keep; a negative value rounds to tens,
     * hundreds and so on. Rounding works on the absolute value and the sign is put back at the
     * end, so DOWN and UP mean toward and away from zero. stripped.precision() - stripped.scale()
     * is the position of the leading digit (3 for 123.45, -2 for 0.0042), and adding precision
     * gives how many significant digits survive.
     */
    @Override
    public Decimal round(int precision, Rounding rounding) {
        BigDecimal abs = value.abs();
        if (abs.unscaledValue() == BigInteger.ZERO) {
            BigDecimal decimal = BigDecimal.ZERO;
            value = decimal;
            return new DecimalValue(decimal);
        } else {
            BigDecimal stripped = abs.stripTrailingZeros();
            BigDecimal decimal;
            // No digit survives, e.g. 0.0042 at precision 1 gives -2 + 1 = -1. UP returns one unit
            // of the last kept place, which is 0.1 here or 10^-precision for a negative precision;
            // every other mode returns 0.
            if (stripped.precision() - stripped.scale() + precision < 0) {
                if (rounding == Rounding.UP) {
                    decimal = BigDecimal.ONE.movePointLeft(Math.max(precision, 0));
                    if (precision < 0) {
                        decimal = decimal.movePointRight(precision * -1);
                    }

                    return this.value.signum() < 0 ? new DecimalValue(decimal.negate()) : new DecimalValue(decimal);
                } else {
                    return new DecimalValue(0);
                }
            } else {
                int someScale;
                // Exactly zero digits survive, e.g. 0.06 at precision 1 gives -1 + 1 = 0. The
                // value is cut to its leading digit (0.06), its scale 2 is kept in someScale, and
                // the value is shifted into the bare digit 6.
                if (stripped.precision() - stripped.scale() + precision == 0) {
                    decimal = stripped.round(new MathContext(stripped.precision() - stripped.scale() + precision + 1, RoundingMode.DOWN)).stripTrailingZeros();
                    someScale = decimal.scale();
                    abs = decimal.movePointRight(decimal.scale());
                    // DOWN gives 0 and UP gives one unit of the last kept place. Every other mode
                    // decides on the leading digit alone: 6 is at least 5, so the result is ONE
                    // moved left by someScale - 1, which is 0.1, while 0.04 would give 0.
                    switch(rounding) {
                        case DOWN:
                            abs = BigDecimal.ZERO;
                            break;
                        case UP:
                            abs = BigDecimal.ONE.movePointLeft(Math.max(precision, 0));
                            if (precision < 0) {
                                abs = abs.movePointRight(precision * -1);
                            }
                            break;
                        default:
                            if (abs.compareTo(new BigDecimal(5)) >= 0) {
                                abs = BigDecimal.ONE.movePointLeft(someScale - 1);
                            } else {
                                abs = BigDecimal.ZERO;
                            }
                    }

                    Decimal result = new DecimalValue(abs);
                    return this.value.signum() < 0 ? result.negate() : result;
                } else {
                    // At least one digit survives, so a MathContext with that many significant
                    // digits does the rounding: 123.456 at precision 2 keeps 5 digits and gives
                    // 123.46. The HALF_UP result stands unless the mode is DOWN or UP, so CEILING,
                    // FLOOR and HALF_DOWN also round half up here.
                    Decimal result = new DecimalValue(stripped.round(new MathContext(stripped.precision() - stripped.scale() + precision, RoundingMode.HALF_UP)));
                    switch(rounding) {
                        case DOWN:
                            result = new DecimalValue(stripped.round(new MathContext(stripped.precision() - stripped.scale() + precision, RoundingMode.DOWN)));
                            break;
                        case UP:
                            result = new DecimalValue(stripped.round(new MathContext(stripped.precision() - stripped.scale() + precision, RoundingMode.UP)));
                    }

                    return this.value.signum() < 0 ? result.negate() : result;
                }
            }
        }
    }

    @Override
    public boolean isPositive() {
        return this.value.compareTo(BigDecimal.ZERO) > 0;
    }

    @Override
    public String toPlainString(int maxFractionDigits) {
        // Trailing zeros are stripped first so that 2.50 counts as one fraction digit;
        // toBigIntegerExact throws only when a nonzero fraction remains, and that sets
        // fractionSet.
        BigDecimal stripped = this.value.stripTrailingZeros();

        boolean fractionSet = false;
        try {
            stripped.toBigIntegerExact();
        } catch (ArithmeticException ex) {
            fractionSet = true;
        }

        // The pattern gets as many zero fraction places as the value needs, capped at
        // maxFractionDigits: 3.14159 with a cap of 2 uses "0.00" and prints 3.14, and 2.50 with a
        // cap of 3 uses "0.0" and prints 2.5. A cap of 0 or less keeps "0", so only the integer
        // part is printed, rounded half even, and 1E+3 prints as 1000.
        String pattern = "0";

        if (stripped.scale() > 0 && fractionSet) {
            if (stripped.scale() <= maxFractionDigits) {
                // String.format("%03d", 0) gives "000", which becomes the fraction part of the
                // pattern.
                pattern = String.format("0.%0" + stripped.scale() + "d", 0);
            } else {
                if (maxFractionDigits > 0)
                    pattern = String.format("0.%0" + maxFractionDigits + "d", 0);

            }
        }

        DecimalFormatSymbols symbols_ = new DecimalFormatSymbols(Locale.getDefault());

        if (Decimals.getSymbols() != null)
            symbols_ = Decimals.getSymbols();

        // The separator is forced to '.' after the symbols are chosen, so unlike format this call
        // prints '.' even when Decimals supplies the symbols, and it sets it on that shared
        // object.
        symbols_.setDecimalSeparator('.');

        var df = new DecimalFormat(pattern, symbols_);
        try {
            return df.format(this.value);
        } catch (Exception e) {
            throw new NumberFormatException(e.getMessage());
        }
    }

    /**
     * Uses the same digit-counting scheme as round with the mode fixed to half up. When no digit
     * survives the result is 0. In the boundary case the leading digit decides: 0.05 at precision
     * 1 becomes 0.1 and -0.05 becomes -0.1. Otherwise MathContext rounding applies.
     */
    @Override
    public Decimal roundHalfUp(int precision) {
        BigDecimal abs = value.abs();
        if (abs.unscaledValue() == BigInteger.ZERO) {
            abs = BigDecimal.ZERO;
            this.value = abs;
        }

        BigDecimal stripped = abs.stripTrailingZeros();

        if (stripped.precision() - stripped.scale() + precision < 0) {
            return new DecimalValue(0);
        } else if (stripped.precision() - stripped.scale() + precision == 0) {
            BigDecimal decimal = stripped.round(new MathContext(stripped.precision() - stripped.scale() + precision + 1, RoundingMode.DOWN)).stripTrailingZeros();
            int someScale = decimal.scale();
            decimal = decimal.movePointRight(decimal.scale());
            if (decimal.compareTo(new BigDecimal(5)) >= 0) {
                decimal = BigDecimal.ONE.movePointLeft(someScale - 1);
            } else {
                decimal = BigDecimal.ZERO;
            }

            Decimal result = new DecimalValue(decimal);
            return this.value.signum() < 0 ? result.negate() : result;
        } else {
            Decimal result = new DecimalValue(stripped.round(new MathContext(stripped.precision() - stripped.scale() + precision, RoundingMode.HALF_UP)));
            return this.value.signum() < 0 ? result.negate() : result;
        }
    }

    @Override
    public Decimal negate() {
        return new DecimalValue(this.value.negate());
    }

    @Override
    public int compareTo(Decimal other) {
        // Compares numerically with scale ignored, so 1.0 against 1.00 gives 0.
        return this.value.compareTo(other.toBigDecimal());
    }

    @Override
    public int compareTo2(Decimal other) {
        return compareTo(other);
    }

    @Override
    public String toString() {
        // Always shows four fraction digits, e.g. 1.5 prints as 1.5000, with '.' as separator
        // unless the shared symbols supply another one.
        return this.format("0.0000");
    }
}
