package app.data;

import app.datetime.DateRange;

/**
 * Reprezentuje predykat do wyszukiwania wpisów.
 */
public class ReceiptFilter {
    
    /**
     * Names what a filter matches on; the field decides what type the value holds.
     */
    public enum FilterField {
        RECEIPT_ID,
        RECEIPT_IDS,
        OPERATOR_ID,
        DOC_TYPE,
        DOC_TYPES,
        EXT_TYPES,
        IS_ACTIVE,
        IS_ACTIVE_IN,
        VATMARKUP_IN,
        PAYMENT_COMPLETED_IN,
        NIP_ENTERED,
        DATE_PERIOD,
        PRINTER_STATUS,
        PRINTER_NUMBER,
        PRINTER_REPORTNUMBER,
        PRINTER_PRINTOUTNUMBER,
        PAYMENT_FORMS_ARRAY,
        ASSORTMENT_ID,
        CUSTOMER_ID,
        EXTERNAL_ID,
        LASTUPDATE_AFTER,
        CREATED_AFTER,
        CREATED_BEFORE,
        HAS_INVOICE,
        ONLY_STORNO,
        VALUE_MIN,
        VALUE_MAX,
        CUSTOMER_TYPE_NIP,
        GASTRO_ORDER_NO
        
    };
    
    /**
     * Set once by the factories below; a filter never changes after creation.
     */
    private final FilterField field;
    private final Object value;
    
    private ReceiptFilter(FilterField field, Object value){
        this.field = field;
        this.value = value;
    };
    
    /**
     * Wyszukaj wpisy z podanego okresu
     * @param periodToCheck
     * @return filtr wyszukiwania
     */ 
    public static ReceiptFilter dateRange(DateRange periodToCheck) {
        return new ReceiptFilter(FilterField.DATE_PERIOD, periodToCheck);
    }
    
    
    /**
     * Filtruj po typie dokumentu
     * @param docType
     * @return filtr wyszukiwania
     */
    public static ReceiptFilter byDocType(DataRepository.DocumentType docType){
        // Stores the type's numeric code, not the enum constant itself.
        return new ReceiptFilter(FilterField.DOC_TYPE, docType.getCode());
    }
    
    public static ReceiptFilter byGastroOrderNo(int docType){
        return new ReceiptFilter(FilterField.GASTRO_ORDER_NO, docType);
    }
    
    /**
     * Filtruj wpisy po fladze aktywności
     * @param filterActive
     * @return filtr wyszukiwania
     */
    public static ReceiptFilter byActive(boolean filterActive) {
        // Stored as Integer 1 or 0 rather than Boolean.
        Integer value = filterActive ? 1 :0;
        
        return new ReceiptFilter(FilterField.IS_ACTIVE, value);
    }
    
    /**
     * Filtruj aktywne i/lub nieaktywne wpisy, 
     * @param active
     * @param inactive
     * @return filtr wyszukiwania
     */
    public static ReceiptFilter byActiveIn(boolean active, boolean inactive) {
        StringBuilder inBuilder = new StringBuilder();
        
        // Inactive is appended first: both flags give "0,1", only active gives "1".
        if(inactive) inBuilder.append("0,");
        if(active) inBuilder.append("1,");
        
        // Drops the trailing comma; with both flags false nothing was appended and the value stays
        // an empty string.
        if(inBuilder.toString().endsWith(",")) inBuilder.deleteCharAt(inBuilder.length()-1);
        
        return new ReceiptFilter(FilterField.IS_ACTIVE_IN, inBuilder.toString());
    }
    
    /**
     * Filtruj po ID paragonu
     * @param clearDocId
     * @return filtr wyszukiwania
     */ 
    public static ReceiptFilter byReceiptId(int clearDocId) {
        return new ReceiptFilter(FilterField.RECEIPT_ID,clearDocId);
    }

    /**
     * Filtruj po ID kasjera
     * @param operatorId 
     * @return filtr wyszukiwania
     */ 
    public static ReceiptFilter byOperatorId(int operatorId) {
        return new ReceiptFilter(FilterField.OPERATOR_ID,operatorId);
    }


    public FilterField getField() {
        return field;
    }

    /**
     * Value type depends on the field: DateRange, Integer or String, as set by the matching
     * factory.
     */
    public Object getValue() {
        return value;
    }
    
    
    
}
