/*
 * Represents one description line of a receipt, built either from a type or from a stored row, and
 * turns it back into a record with toNode. It keeps the numeric type code next to the enum, so an
 * unrecognised stored code survives a round trip even though its type is DescNotKnown. It reads
 * PosId and ReceiptId from the linked receipt only when toNode runs.
 */
package app.payment.model;

import udr.model.DataRecordBuilder;
import udr.model.UdrStruct;

/**
 * Obiekt reprezentuje pojedynczy wiersz opisu paragonu.
 *
 * Zawiera wartości zdefiniowane w enumie {@link app.payment.model.ReceiptDescType ReceiptDescType}.
 *
 */
public class ReceiptDescription implements Cloneable {

    /**
     * Typ opisu paragonu.
     */
    public final ReceiptDescType type;

    /**
     * Kod typu opisu paragonu.
     */
    private final int typeCode;

    /**
     * Okresla kolejnosc linijek o takim samym opisie.
     */
    public final int ordinal;

    /**
     * Opis
     */
    public final String text;

    /**
     * Referencja do paragonu
     */
    private ReceiptBase receipt;

    /**
     * Konstruktor
     */
    public ReceiptDescription(ReceiptBase receipt, ReceiptDescType type, int ordinal, String description) {
        this.type = type;
        // For DescNotKnown this captures the shared fallback code at construction time, so later
        // lookups do not change the stored code.
        this.typeCode = type.getCode();

        this.ordinal = ordinal;
        this.text = description;
        this.receipt = receipt;
    }

    public ReceiptDescription(ReceiptBase receipt, UdrStruct r) {
        this.typeCode = r.getInt("DescType");
        this.type = ReceiptDescType.fromCode(typeCode);

        this.ordinal = r.getInt("Ordinal");
        this.text = r.getString("Description");

        this.receipt = receipt;
    }

    @Override
    public ReceiptDescription clone() throws CloneNotSupportedException {
        // Object.clone copies fields shallowly, so the clone points at the same receipt until
        // setReceipt links it to another.
        ReceiptDescription clone = (ReceiptDescription)super.clone();
        return clone;
    }

    public void setReceipt(ReceiptBase receipt) {
        this.receipt = receipt;
    }

    public UdrStruct toNode() {
        DataRecordBuilder builder = new DataRecordBuilder();

        builder.setInt("DescType", typeCode);
        builder.setInt("Ordinal", ordinal);
        builder.setInt("PosId", receipt.getPosId());
        builder.setInt("ReceiptId", receipt.getReceiptId());
        builder.setString("Description", text);

        return builder;
    }

}
