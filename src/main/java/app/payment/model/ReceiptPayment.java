/*
 * Holds one payment of a receipt, read from a ReceiptPayment row and written back through an
 * INSERT. The constructor resolves the currency and payment form through the supplied lists and
 * converts the four amounts to Decimal. The receipt stays referenced, so getParameters reads its
 * current PosId and ReceiptId. The placeholder names in getSql and the parameter names in
 * getParameters must stay identical, and the two are used together to insert the row.
 */
package app.payment.model;

import java.util.ArrayList;
import java.util.HashMap;

import app.decimal.Decimal;
import app.decimal.Decimals;
import app.gastro.set.Currency;
import app.gastro.set.CurrencyList;
import app.gastro.set.PaymentForm;
import app.gastro.set.PaymentFormList;
import app.param.NamedValue;
import app.param.ParamFactory;
import udr.model.DataException;
import udr.model.UdrStruct;

/**
 * Obiekt reprezentujący płatność na paragonie
 */
public class ReceiptPayment {

    /**
     * Referencja do paragonu
     */
    private final ReceiptBase receipt;

    /**
     * Waluta, w jakiej dokonano płatności
     */
    private final Currency currency;

    /**
     * Resolved once in the constructor from PaymentFormId; afterwards only its id and toString are
     * used.
     */
    private final PaymentForm paymentForm;

    /**
     * Wartość płatności
     */
    private final Decimal value;

    /**
     * Wartość płatności w walucie {@link #currency currency}
     */
    private final Decimal valueInCurrency;

    /**
     * Reszta płatności
     */
    private final Decimal change;

    /**
     * Reszta płatności w walucie {@link #currency currency}
     */
    private final Decimal changeInCurrency;

    /**
     * Opis płatności
     */
    private final String description;

    public ReceiptPayment(ReceiptBase receipt, UdrStruct r,
                          PaymentFormList paymentFormList, CurrencyList currencyList)
            throws DataException {

        this.receipt = receipt;

        // The ids read here are not stored; getParameters writes back the ids of the objects found
        // in these lists.
        this.currency = currencyList.findByCurrencyId(r.getInt("CurrencyId"));
        this.paymentForm = paymentFormList.findById(r.getInt("PaymentFormId"));
        this.value = Decimals.ofBigDecimal(r.getBigDecimal("Value"));
        this.valueInCurrency = Decimals.ofBigDecimal(r.getBigDecimal("ValueInCurrency"));
        this.change = Decimals.ofBigDecimal(r.getBigDecimal("Change"));
        this.changeInCurrency = Decimals.ofBigDecimal(r.getBigDecimal("ChangeInCurrency"));
        this.description = r.getString("Description");
    }

    /**
     * Lists the nine columns written by getSql. PosId and ReceiptId are declared for the row,
     * although the constructor does not read them and takes those ids from the receipt instead.
     */
    public static HashMap<String, UdrStruct.UdrType> columnTypes() {

        HashMap<String, UdrStruct.UdrType> map = new HashMap<>();

        map.put("PaymentFormId", UdrStruct.UdrType.INTEGER);
        map.put("CurrencyId", UdrStruct.UdrType.INTEGER);
        map.put("PosId", UdrStruct.UdrType.INTEGER);
        map.put("ReceiptId", UdrStruct.UdrType.INTEGER);

        map.put("Value", UdrStruct.UdrType.BIGDECIMAL);
        map.put("ValueInCurrency", UdrStruct.UdrType.BIGDECIMAL);
        map.put("Change", UdrStruct.UdrType.BIGDECIMAL);
        map.put("ChangeInCurrency", UdrStruct.UdrType.BIGDECIMAL);

        map.put("Description", UdrStruct.UdrType.STRING);

        return map;
    }

    public String getSql() {
        return "INSERT INTO ReceiptPayment (PaymentFormId, CurrencyId, PosId, ReceiptId, Value, ValueInCurrency, "
                + "Change, ChangeInCurrency, Description) VALUES("
                + ":PaymentFormId, "
                + ":CurrencyId, "
                + ":PosId, "
                + ":ReceiptId, "
                + ":Value, "
                + ":ValueInCurrency, "
                + ":Change, "
                + ":ChangeInCurrency, "
                + ":Description)";
    }

    public ArrayList<NamedValue> getParameters() {
        ArrayList<NamedValue> params = new ArrayList<>();

        // Both ids come from the resolved objects, and the receipt ids are read at call time, so
        // calling setReceiptId beforehand changes the ReceiptId written.
        params.add(ParamFactory.intParam("PaymentFormId", paymentForm.getId()));
        params.add(ParamFactory.intParam("CurrencyId", currency.getCurrencyId()));
        params.add(ParamFactory.intParam("PosId", receipt.getPosId()));
        params.add(ParamFactory.intParam("ReceiptId", receipt.getReceiptId()));

        // Value and Change are kept alongside their in-currency counterparts, and all four go out
        // as number parameters.
        params.add(ParamFactory.numberParam("Value", value));
        params.add(ParamFactory.numberParam("ValueInCurrency", valueInCurrency));
        params.add(ParamFactory.numberParam("Change", change));
        params.add(ParamFactory.numberParam("ChangeInCurrency", changeInCurrency));
        params.add(ParamFactory.stringParam("Description", description));

        return params;
    }

    @Override
    public String toString() {
        // Shows the currency and payment form, then the in-currency amount with pattern 0.00, not
        // the base value.
        return this.currency.toString() + "/"
                + this.paymentForm.toString() + " = "
                + this.valueInCurrency.format("0.00");
    }
}
