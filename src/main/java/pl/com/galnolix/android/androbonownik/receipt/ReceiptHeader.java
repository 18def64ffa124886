/*
 * Reads one receipt summary row into fields set once at construction: identifiers, document type,
 * dates, totals, printer and kitchen status, customer data, table and order data, and four free
 * texts. Missing or null optional columns fall back to defaults: type code 1, empty texts, zero
 * numbers and null dates. Several columns, such as OperatorId, IsActive and PaymentCompleted, are
 * unboxed without a null check, so a null there stops the constructor with an exception. Kitchen
 * status is the only field with a setter.
 */
package pl.com.galnolix.android.androbonownik.receipt;

import java.util.ArrayList;
import java.util.List;

import app.data.DataRepository;
import app.datetime.CalendarDate;
import app.datetime.DateUtils;
import app.decimal.Decimal;
import app.decimal.Decimals;
import app.util.TextUtils;
import order.type.OrderType;
import udr.model.DataException;
import udr.model.UdrStruct;

public class ReceiptHeader {

    private final int posId;
    private final int receiptId;
    private final DataRepository.DocumentType type;
    private final String documentNumber;
    private final CalendarDate operationDate;
    private final CalendarDate creationDate;
    private final String description;
    private final int operatorId;
    private final Decimal totalBrutto;
    private final Decimal totalToPay;
    private Receipt.PrinterStatus printerStatus;
    private boolean active;
    private final String customerFullName;
    private final int posCount;
    private String customerName = null;
    private String customerNip = null;
    private final int printerNumber;
    private boolean paymentCompleted;
    /**
     * Holds Text1 to Text4 in order, each normalized or empty, never null.
     */
    private final String[] texts = new String[4];
    private final int gastroTableNo;
    private final int gastroOrderNo;
    private final String gastroOrderPosNo;
    private OrderType diningOption = null;
    private final CalendarDate gastroOrderTime;
    private final int externalId;
    private Receipt.KitchenOrderStatus kosStatus;
    private final Receipt.ApplicationType applicationType;
    private final String transactionUuid;
    private final int extType;

    public ReceiptHeader(UdrStruct receipt) throws DataException {
        posId = receipt.getInteger("PosId");
        receiptId = receipt.getInteger("ReceiptId");

        // A missing or null Type column maps to document type code 1.
        Integer reqType = (receipt.containsKey("Type") && receipt.getInteger("Type") != null) ?
                receipt.getInteger("Type") : 1;
        type = DataRepository.DocumentType.fromCode(reqType);
        documentNumber = receipt.getString("DocNr");
        operationDate = DateUtils.fromJavaDate(receipt.getDate("OperationDate"));
        // Creation is optional and becomes null when absent; OperationDate above has no such
        // check.
        if (receipt.containsKey("Creation") && receipt.getDate("Creation") != null) {
            creationDate = DateUtils.fromJavaDate(receipt.getDate("Creation"));
        } else {
            creationDate = null;
        }
        // A missing or null description becomes an empty string; otherwise it is normalized.
        description = (receipt.containsKey("Description") && receipt.getString("Description") != null) ?
                TextUtils.normalize(receipt.getString("Description")) : "";
        operatorId = receipt.getInteger("OperatorId");
        totalBrutto = Decimals.ofBigDecimal(receipt.getBigDecimal("TotalBrutto"));
        totalToPay = Decimals.ofBigDecimal(receipt.getBigDecimal("TotalToPay"));
        printerStatus = Receipt.PrinterStatus.fromCode(receipt.getInteger("PrinterStatus"));
        // Only the value 1 counts as active; any other integer means inactive.
        active = receipt.getInteger("IsActive").intValue() == 1;
        customerFullName = TextUtils.joinNames(receipt.getString("FirstName"), receipt.getString("FamilyName"));
        posCount = receipt.getInteger("PosCount");
        if (receipt.containsKey("CustomerName")) {
            customerName = receipt.getString("CustomerName");
        }
        if (receipt.containsKey("CustomerId2Nip")) {
            customerNip = receipt.getString("CustomerId2Nip");
        }
        // A null PrinterNumber becomes 0.
        Integer myPrinterNumber = receipt.getInteger("PrinterNumber");
        printerNumber = (myPrinterNumber != null) ? (int) myPrinterNumber : 0;
        paymentCompleted = receipt.getInteger("PaymentCompleted").intValue() == 1;
        // Table and order numbers arrive as text and are parsed, with 0 passed as
        // TextUtils.parseInt's fallback.
        gastroTableNo = TextUtils.parseInt(receipt.getString("GastroTableNo"), 0);
        gastroOrderNo = TextUtils.parseInt(receipt.getString("GastroOrderNo"), 0);
        gastroOrderPosNo = receipt.getString("GastroOrderPosNo");
        // GastroOrderTime is null when the column is absent.
        if (receipt.containsKey("GastroOrderTime")) {
            gastroOrderTime = DateUtils.fromJavaDate(receipt.getDate("GastroOrderTime"));
        } else {
            gastroOrderTime = null;
        }
        if (receipt.containsKey("ExternalId")) {
            // the external id may be stored either as a number or as text
            UdrStruct.UdrType externalIdType = receipt.getType("ExternalId");
            // Text such as "42" becomes 42; a null value, or any column type other than integer or
            // text, gives 0.
            if (externalIdType == UdrStruct.UdrType.INTEGER) {
                externalId = (receipt.getInteger("ExternalId") != null) ? receipt.getInteger("ExternalId") : 0;
            } else if (externalIdType == UdrStruct.UdrType.STRING) {
                externalId = (receipt.getString("ExternalId") != null) ? TextUtils.parseInt(receipt.getString("ExternalId"), 0) : 0;
            } else {
                externalId = 0;
            }
        } else {
            externalId = 0;
        }
        kosStatus = Receipt.KitchenOrderStatus.fromLabel(receipt.getString("GastroKosStatus"));

        String appTypeName = receipt.getString("ApplicationType");
        // Exact, case-sensitive match on the two names; any other value, including null, gives
        // Unknown.
        applicationType = "PcPos".equals(appTypeName) ? Receipt.ApplicationType.PcPos :
                "AndroBiller".equals(appTypeName) ? Receipt.ApplicationType.AndroBiller :
                        Receipt.ApplicationType.Unknown;
        transactionUuid = receipt.getString("TransactionUUID");
        // A missing, null or empty DiningOption leaves diningOption null; otherwise the text must
        // be a decimal integer, as Integer.parseInt throws NumberFormatException on text such as
        // "A1".
        if (receipt.containsKey("DiningOption")) {
            String stringDiningOption = receipt.getString("DiningOption");
            if (stringDiningOption != null && !stringDiningOption.isEmpty()) {
                diningOption = OrderType.fromCode(Integer.parseInt(stringDiningOption));
            }

        }

        // -1 marks a record without an ExtType key or with a null ExtType value.
        extType = (receipt.containsKey("ExtType") && receipt.getInteger("ExtType") != null) ?
                receipt.getInteger("ExtType") : -1;
        // Each of the four texts is normalized, and a missing column or null value stores an empty
        // string.
        String text1 = receipt.containsKey("Text1") ? receipt.getString("Text1") : null;
        texts[0] = (text1 == null) ? "" : TextUtils.normalize(text1);
        String text2 = receipt.containsKey("Text2") ? receipt.getString("Text2") : null;
        texts[1] = (text2 == null) ? "" : TextUtils.normalize(text2);
        String text3 = receipt.containsKey("Text3") ? receipt.getString("Text3") : null;
        texts[2] = (text3 == null) ? "" : TextUtils.normalize(text3);
        String text4 = receipt.containsKey("Text4") ? receipt.getString("Text4") : null;
        texts[3] = (text4 == null) ? "" : TextUtils.normalize(text4);
    }

    public Receipt.ApplicationType getApplicationType() {
        return applicationType;
    }

    public OrderType getDiningOption() {
        return diningOption;
    }

    public String getDescription() {
        return description;
    }

    public Receipt.KitchenOrderStatus getKosStatus() {
        return kosStatus;
    }

    public int getGastroOrderNo() {
        return gastroOrderNo;
    }

    public String getGastroOrderPosNo() {
        return gastroOrderPosNo;
    }

    public int getGastroTableNo() {
        return gastroTableNo;
    }

    public boolean isActive() {
       return active;
    }

    /**
     * Returns a new, empty list on every call; this header keeps no position ids.
     */
    public List<Integer> getPositionIds() {
        List<Integer> positionIds = new ArrayList<>();
        return positionIds;
    }

    public int getOperatorId() {
        return operatorId;
    }

    public int getPosCount() {
        return posCount;
    }

    public int getPosId() {
        return posId;
    }

    public int getReceiptId() {
        return receiptId;
    }

    public Decimal getTotalBrutto() {
        return totalBrutto;
    }

    public Decimal getTotalToPay() {
        return totalToPay;
    }

    public String getTransactionUuid() {
        return transactionUuid;
    }

    /**
     * Replaces the kitchen status first read from GastroKosStatus.
     */
    public void setKosStatus(Receipt.KitchenOrderStatus kosStatus) {
        this.kosStatus = kosStatus;
    }
}
