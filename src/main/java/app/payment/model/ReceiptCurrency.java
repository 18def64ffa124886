/*
 * Holds one currency total of a receipt, read from a ReceiptCurrency row and written back with an
 * INSERT. The constructor resolves the currency through the given CurrencyList and keeps a
 * reference to the receipt instead of copying its ids. As a result, getParameters takes PosId and
 * ReceiptId from the receipt at the moment it is called. getSql and getParameters are used
 * together: each :name placeholder in the statement has a parameter of the same name.
 */
package app.payment.model;

import java.util.ArrayList;
import java.util.HashMap;

import app.decimal.Decimal;
import app.decimal.Decimals;
import app.gastro.set.Currency;
import app.gastro.set.CurrencyList;
import app.param.NamedValue;
import app.param.ParamFactory;
import udr.model.DataException;
import udr.model.UdrStruct;

/**
 * Obiekt reprezentujący wartość waluty na paragonie.
 */
public class ReceiptCurrency {

    /**
     * Referencja do paragonu
     */
    private final ReceiptBase receipt;

    /**
     * Wartość paragonu
     */
    private final Decimal total;

    /**
     * Wartość rachunku w walucie
     */
    private final Decimal totalInCurrency;

    /**
     * Kurs waluty
     */
    private final Decimal currencyRate;

    private final Currency currency;

    public ReceiptCurrency(ReceiptBase receipt, UdrStruct r, CurrencyList currencyList)
            throws DataException{

        this.receipt = receipt;

        total = Decimals.ofBigDecimal(r.getBigDecimal("Total"));
        totalInCurrency = Decimals.ofBigDecimal(r.getBigDecimal("TotalInCurrency"));
        currencyRate = Decimals.ofBigDecimal(r.getBigDecimal("CurrencyRate"));

        // The row's CurrencyId is not kept; later code uses only the id of the Currency object
        // found here.
        currency = currencyList.findByCurrencyId(r.getInt("CurrencyId"));
    }

    /**
     * Includes PosId and ReceiptId although the constructor does not read them; on write those
     * values come from the receipt.
     */
    public static HashMap<String, UdrStruct.UdrType> columnTypes() {

        HashMap<String, UdrStruct.UdrType> map = new HashMap<>();

        map.put("CurrencyId", UdrStruct.UdrType.INTEGER);
        map.put("PosId", UdrStruct.UdrType.INTEGER);
        map.put("ReceiptId", UdrStruct.UdrType.INTEGER);

        map.put("CurrencyRate", UdrStruct.UdrType.BIGDECIMAL);
        map.put("Total", UdrStruct.UdrType.BIGDECIMAL);
        map.put("TotalInCurrency", UdrStruct.UdrType.BIGDECIMAL);

        return map;
    }

    /**
     * Zwraca zapytanie SQL umożliwiające dopisanie waluty do tabeli
     * ReceiptCurrency w bazie danych.
     *
     * @return Instrukcja insert.
     */
    public String getSql() {
        return "INSERT INTO ReceiptCurrency (CurrencyId, PosId, ReceiptId, CurrencyRate, Total, TotalInCurrency) VALUES("
                + ":CurrencyId, "
                + ":PosId, "
                + ":ReceiptId, "
                + ":CurrencyRate, "
                + ":Total, "
                + ":TotalInCurrency)";
    }

    /**
     * Zwraca listę parametrów na podstawie których zostanie wykonane zapytanie
     * umożliwające dopisanie waluty do tabeli ReceiptCurrency w bazie danych.
     *
     * @return Tablica wartości parametrów.
     */
    public ArrayList<NamedValue> getParameters() {
        ArrayList<NamedValue> params = new ArrayList<>();

        params.add(ParamFactory.intParam("CurrencyId", currency.getCurrencyId()));
        params.add(ParamFactory.intParam("PosId", receipt.getPosId()));
        params.add(ParamFactory.intParam("ReceiptId", receipt.getReceiptId()));

        // Amounts go out as number parameters built from Decimal, matching the BIGDECIMAL columns
        // they were read from.
        params.add(ParamFactory.numberParam("CurrencyRate", currencyRate));
        params.add(ParamFactory.numberParam("Total", total));
        params.add(ParamFactory.numberParam("TotalInCurrency", totalInCurrency));

        return params;
    }

    @Override
    public String toString() {
        // Shows the amount in the currency, not total, formatted with the pattern 0.00.
        return currency.toString() + " = " + totalInCurrency.format("0.00");
    }

}
