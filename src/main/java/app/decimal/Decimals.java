package app.decimal;

import java.math.BigDecimal;
import java.text.DecimalFormatSymbols;

/**
 * Constructors of DecimalValue are package-private, so code outside the package creates values
 * through these methods.
 */
public class Decimals {
    public static final Decimal ZERO = new DecimalValue(0);
    public static final Decimal ONE = new DecimalValue(1);
    public static final Decimal TEN = new DecimalValue(10);
    public static final Decimal HUNDRED = new DecimalValue(100);
    public static final Decimal THOUSAND = new DecimalValue(1000);

    /* METODY FABRYKUJĄCE INSTANCJĘ TEGO OPAKOWANIA */

    public static Decimal ofDouble(double number) {
        // The exact binary value is kept: parse("0.1") gives 0.1 exactly, where ofDouble(0.1) does
        // not.
        return new DecimalValue(number);
    }

    public static Decimal ofInt(int number) {
        return new DecimalValue(number);
    }

    public static Decimal ofLong(long number) {
        return new DecimalValue(number);
    }

    public static Decimal fromInt(int number) {
        return ofInt(number);
    }

    /**
     * Liczba z wartości pola UDR: Decimal, BigDecimal, inna liczba lub tekst.
     */
    public static Decimal valueOf(Object value) {
        if (value instanceof Decimal)
            return copyOf((Decimal) value);
        if (value instanceof BigDecimal)
            return ofBigDecimal((BigDecimal) value);
        return parse(value == null ? "" : value.toString());
    }

    /**
     * Tworzy liczbę z tekstu.
     * @param text tekst zawierający liczbę, znakiem dziesiętnym może być przecinek
     * @return liczba lub 0, jeśli tekst jest pusty
     * @throws NumberFormatException wyjątek zgłaszany podczas błędnego formatowania
     */
    public static Decimal parse(String text) {
        return new DecimalValue(text);
    }

    public static Decimal ofBigDecimal(BigDecimal decimal) {
        return new DecimalValue(decimal);
    }

    public static Decimal copyOf(Decimal decimal) {
        return new DecimalValue(decimal);
    }

    /**
     * While null, format and toPlainString use default locale symbols with a dot separator.
     */
    private static DecimalFormatSymbols symbols = null;

    static DecimalFormatSymbols getSymbols() {
        return symbols;
    }
}
