/*
 * Accumulates one receipt's gross amounts for a single VAT rate and derives the net and tax parts.
 * The results go out as SQL insert parameters, a record node and display text, and instances sort
 * by VAT rate.
 */
package pl.com.galnolix.android.androbonownik.receipt;

import java.util.ArrayList;

import app.decimal.Decimal;
import app.decimal.Decimals;
import app.gastro.set.VatRate;
import app.param.NamedValue;
import app.param.ParamFactory;
import udr.model.DataRecordBuilder;
import udr.model.UdrStruct;

public class ReceiptVat implements Comparable<ReceiptVat> {

    private final VatRate vatRate;
    private final Receipt receipt;
    private final int type;
    private Decimal netto;
    private Decimal vat;
    private Decimal brutto;

    public ReceiptVat(Receipt receipt, VatRate vatRate) {
        this.receipt = receipt;
        this.vatRate = vatRate;
        this.netto = Decimals.ZERO;
        this.vat = Decimals.ZERO;
        this.brutto = Decimals.ZERO;
        type = 0;
    }

    /**
     * Recomputes net from the running gross instead of summing rounded parts, so rounding happens
     * once on the total. VAT is gross minus the rounded net, so net plus VAT always equals gross.
     * If the rate turns 2.46 gross into 2.00 net, VAT is 0.46.
     */
    public void add(Decimal brutto) {
        this.brutto = this.brutto.plus(brutto);
        this.netto = vatRate.calculateNetValue(this.brutto).roundHalfUp(2);
        vat = this.brutto.subtract(this.netto);
    }

    @Override
    public int compareTo(ReceiptVat other) {
        return vatRate.compareTo(other.vatRate);
    }

    public Decimal getNetto() {
        return netto;
    }

    /**
     * Its named parameters match those from getInsertParams, where Type is always 0.
     */
    public String getInsertSql() {
        return "INSERT INTO ReceiptVat (ReceiptId, PosId, VatRate, Type, Netto, Vat, Brutto) " +
                "VALUES(:ReceiptId, :PosId, :VatRate, :Type, :Netto, :Vat, :Brutto)";
    }

    public ArrayList<NamedValue> getInsertParams() {
        ArrayList<NamedValue> params = new ArrayList<>();
        params.add(ParamFactory.intParam("ReceiptId", receipt.getReceiptId()));
        params.add(ParamFactory.intParam("PosId", receipt.getPosId()));
        // Stores the rate's rounded value as an integer column.
        params.add(ParamFactory.intParam("VatRate", vatRate.getRoundedValue()));
        params.add(ParamFactory.intParam("Type", type));
        params.add(ParamFactory.numberParam("Netto", netto));
        params.add(ParamFactory.numberParam("Vat", vat));
        params.add(ParamFactory.numberParam("Brutto", brutto));
        return params;
    }

    /**
     * Uses only names that getInsertParams also supplies, so that list can bind it.
     */
    public String getUpdateSql() {
        return "UPDATE ReceiptVat SET Netto = :Netto, Vat = :Vat, Brutto = :Brutto " +
                "WHERE ReceiptId = :ReceiptId AND " +
                "PosId = :PosId AND " +
                "VatRate = :VatRate AND " +
                "Type = :Type ";
    }

    @Override
    public String toString() {
        return vatRate.toString() + " = " +
                netto.format("0.00") + "/" + vat.format("0.00") + "/" + brutto.format("0.00");
    }

    /**
     * Writes the three amounts plus the rate's normalized value and external id under lower-case
     * keys.
     */
    public UdrStruct toNode() {
        DataRecordBuilder vatData = new DataRecordBuilder();
        vatData.putBigDecimal("netto", netto.toBigDecimal());
        vatData.putBigDecimal("vat", vat.toBigDecimal());
        vatData.putBigDecimal("brutto", brutto.toBigDecimal());
        vatData.putBigDecimal("vatvalue", vatRate.getNormalizedValue().toBigDecimal());
        vatData.putString("vatRateExtId", vatRate.getExternalId());

        return vatData;

    }

}
