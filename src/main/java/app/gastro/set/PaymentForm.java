/*
 * Holds one payment form: id, active flag, name, PaymentType, card service, change flag, external
 * id and an optional KSeF form id. It is built either with in-code defaults or from a UdrStruct
 * row, and fieldTypes gives the column types used to read such rows. clone makes a field-by-field
 * copy.
 */
package app.gastro.set;

import app.data.DataRepository.PaymentType;
import java.math.BigDecimal;
import java.util.HashMap;
import udr.model.DataException;
import udr.model.UdrFactory;
import udr.model.UdrStruct;
import udr.model.UdrStruct.UdrType;

public class PaymentForm implements Cloneable {

    private int id;
    private boolean active;
    private String name;
    private PaymentType paymentType;
    private String cardPaymentService;
    private boolean changeAllowed;
    private String externalId;
    private Integer ksefFormId;

    /**
     * Defaults for a new form: id 0, active, cash, change allowed and no KSeF form id.
     */
    public PaymentForm() {
        this.id = 0;
        this.active = true;
        this.name = "";
        this.paymentType = PaymentType.pt00_Cash;
        this.cardPaymentService = "";
        this.changeAllowed = true;
        this.externalId = "";
        this.ksefFormId = null;
    }

    /**
     * Every column is optional; a missing one gives id -1, inactive, empty strings, cash and
     * change not allowed, unlike the no-argument defaults.
     */
    public PaymentForm(UdrStruct s) throws DataException {
        if (s.has("PaymentFormId")) {
            this.id = s.getInteger("PaymentFormId");
        } else {
            this.id = -1;
        }
        if (s.has("IsActive")) {
            this.active = s.getBoolean("IsActive");
        } else {
            this.active = false;
        }
        if (s.has("Name")) {
            this.name = s.getString("Name");
        } else {
            this.name = "";
        }
        this.paymentType = s.has("Type") ? PaymentType.fromCode(s.getInteger("Type")) : PaymentType.pt00_Cash;
        if (s.has("CardPaymentService")) {
            this.cardPaymentService = s.getString("CardPaymentService");
        } else {
            this.cardPaymentService = "";
        }
        if (s.has("IsChangeAllowed")) {
            this.changeAllowed = s.getBoolean("IsChangeAllowed");
        } else {
            this.changeAllowed = false;
        }
        if (s.has("ExternalId")) {
            this.externalId = s.getString("ExternalId");
        } else {
            this.externalId = "";
        }
        this.ksefFormId = null;
        // Uses hasValue rather than has, and converts the BigDecimal column to Integer through
        // UdrFactory.toInteger; otherwise the id stays null.
        if (s.hasValue("KSeFFormaId")) {
            BigDecimal formId = s.getBigDecimal("KSeFFormaId");
            this.ksefFormId = UdrFactory.toInteger(formId);
        }
    }

    public static HashMap<String, UdrType> fieldTypes() {
        HashMap<String, UdrType> m = new HashMap<String, UdrType>();
        m.put("PaymentFormId", UdrType.INTEGER);
        m.put("IsActive", UdrType.BOOLEAN);
        m.put("Name", UdrType.STRING);
        m.put("Type", UdrType.INTEGER);
        m.put("CardPaymentService", UdrType.STRING);
        m.put("IsChangeAllowed", UdrType.BOOLEAN);
        m.put("KSeFFormaId", UdrType.BIGDECIMAL);
        m.put("ExternalId", UdrType.STRING);
        return m;
    }

    /**
     * Object.clone copies each field; because the class implements Cloneable the catch is not
     * reached and a copy is returned.
     */
    @Override
    public PaymentForm clone() {
        PaymentForm temp = null;

        try {
            temp = (PaymentForm) super.clone();
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
        }
        return temp;
    }

    public int getId() {
        return id;
    }

    public PaymentType getPaymentType() {
        return paymentType;
    }

    /**
     * Type's toString, a dash, then the name in double quotes.
     */
    public String toString() {
        return this.paymentType.toString() + "-\"" + this.name + "\"";
    }
}
