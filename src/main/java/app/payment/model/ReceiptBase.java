/*
 * Holds the fields shared by receipts: identifiers, document data, customer data, and the payment
 * and currency-total lists. ReceiptPayment and ReceiptCurrency read their PosId and ReceiptId from
 * this object.
 */
package app.payment.model;

import java.util.ArrayList;
import java.util.List;

import app.data.DataRepository;

public abstract class ReceiptBase {

    
    
    /**
     * Returns the receipt's own list, not a copy, so a caller that changes it changes the receipt.
     */
    public List<ReceiptCurrency> getCurrencyTotals() {
        return currencyTotals;
    }

    public DataRepository.DocumentType getDocumentType() {
        return documentType;
    }

    public boolean isActive() {
        return enabled;
    }

    public int getPosId() {
        return posId;
    }

    public int getPosNo() {
        return posNo;
    }

    public int getReceiptId() {
        return receiptId;
    }

    public List<ReceiptPayment> getPayments() {
        return payments;
    }

    /**
     * Clears, then copies, so the receipt keeps its own list objects. Passing its own lists back
     * in leaves them empty, because clear runs before addAll reads them.
     */
    public void setPaymentsAndTotals(List<ReceiptPayment> payments,List<ReceiptCurrency> totals) {
        this.payments.clear();
        this.payments.addAll(payments);
        
        this.currencyTotals.clear();
        this.currencyTotals.addAll(totals);
    }

    public void setActive(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * ReceiptPayment and ReceiptCurrency read this value when building parameters, so setting it
     * first changes the ReceiptId they write.
     */
    public void setReceiptId(int receiptId) {
        this.receiptId = receiptId;
    }

    protected int posId;
    protected int posNo;
    protected ArrayList<ReceiptPayment> payments = new ArrayList<>();
    protected ArrayList<ReceiptCurrency> currencyTotals = new ArrayList<>();

    protected int receiptId = 0;
    protected int operatorId = 0;
    protected int shiftId = 0;

    protected boolean enabled = true;
    protected DataRepository.DocumentType documentType = null;
    protected int docCounter = 0;
    protected String docNr = "";
    protected int customerId = 0;
    protected int storeId = 0;
    protected int taxPayerId = 0;
    protected DataRepository.IdType customerId2Type = DataRepository.IdType.id00_None;
    protected String customerCard = "";
    protected String customerId2 = "";

}
