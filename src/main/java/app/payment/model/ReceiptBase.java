package app.payment.model;

import java.util.ArrayList;
import java.util.List;

import app.data.DataRepository;

public abstract class ReceiptBase {

    
    
    /**
     * Returns the internal list itself, so changes through it affect this receipt.
     */
    public List<ReceiptCurrency> getCurrencyTotals() {
        return currencyTotals;
    }

    public DataRepository.DocumentType getDocumentType() {
        return documentType;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public int getItemCount() {
        return itemCount;
    }

    public int getLineCount() {
        return lineCount;
    }

    public int getDiscount() {
        return discount;
    }

    public List<ReceiptPayment> getPayments() {
        return payments;
    }

    /**
     * Refills the existing lists in place, so lists obtained from the getters stay current; old
     * entries are dropped first.
     */
    public void setPaymentsAndTotals(List<ReceiptPayment> payments,List<ReceiptCurrency> totals) {
        this.payments.clear();
        this.payments.addAll(payments);
        
        this.currencyTotals.clear();
        this.currencyTotals.addAll(totals);
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setDiscount(int discount) {
        this.discount = discount;
    }

    protected int itemCount;
    protected int lineCount;
    protected ArrayList<ReceiptPayment> payments = new ArrayList<>();
    protected ArrayList<ReceiptCurrency> currencyTotals = new ArrayList<>();

    protected int discount = 0;
    protected int amount = 0;
    protected int rate = 0;

    /**
     * New receipts start enabled, with no document type until one is set.
     */
    protected boolean enabled = true;
    protected DataRepository.DocumentType documentType = null;
    protected int serial = 0;
    protected String note = "";
    protected int flags = 0;
    protected int status = 0;
    protected int priority = 0;
    protected DataRepository.IdType idType = DataRepository.IdType.id00_None;
    protected String prefix = "";
    protected String suffix = "";

}
