package app.decimal;

import java.math.BigDecimal;

/**
 * Arithmetic results are new Decimal objects; compare values with compareTo or isZero, since scale
 * may differ.
 */
public interface Decimal {
    String format(String pattern);
    Decimal subtract(Decimal other);
    Decimal multiply(Decimal other);
    Decimal movePoint(int number);
    Decimal add(Decimal other);
    // to samo co add
    Decimal add2(Decimal other);
    Decimal plus(Decimal other);

    //    dzieli dwie liczby przez siebie, gdzie podana jest ilość cyfr w ułamku, zaokrąglana zgodnie z matematyką
    Decimal divide(Decimal other, int scale);
    double doubleValue();
    int intValue();
    boolean isNegative();
    Decimal abs();
    /**
     * The result always has exactly scale fraction digits, and a zero divisor throws
     * ArithmeticException.
     */
    Decimal divideWithRounding(Decimal other, int scale, Decimal.Rounding rounding);
    boolean isZero();
    BigDecimal toBigDecimal();
    // zaokrągla do podanej ilości cyfr w ułamku
    Decimal round(int precision, Decimal.Rounding rounding);
    boolean isPositive();
    String toPlainString(int maxFractionDigits);
    // zaokrągla do podanej ilości cyfr w ułamku, zgodnie z matematyką
    Decimal roundHalfUp(int precision);
    Decimal negate();
    /**
     * Compares by value only, so 1.0 and 1.00 compare as equal.
     */
    int compareTo(Decimal other);
    // to samo co compareTo
    int compareTo2(Decimal other);

    public enum Rounding {
        CEILING,
        DOWN,
        FLOOR,
        HALF_DOWN,
        HALF_UP,
        UP
    }
}
