/*
 * Defines the contract a report query filter meets: an SQL fragment, the named parameters it
 * references, its kind and its raw value. It also holds the enumeration of every filter kind.
 * Implementations switch on FilterType to pick both the fragment and the parameters, which keeps
 * the two consistent.
 */
package app.filter.criteria;

import app.param.NamedValue;

public interface ReportFilter {
	/**
	 * The implementations shown return text beginning with " AND ", or an empty string, so the
	 * result can be appended to an existing WHERE clause.
	 */
	public String filterSql();
	public NamedValue[] parameters();
	public FilterType getType();
	public Object getValue();
	/**
	 * Constants are grouped by a prefix naming the entity they filter.
	 */
	public enum FilterType {
		
		PRODUCT_GROUP_ID,
    	PRODUCT_GROUPID_IN,
    	PRODUCT_ID,
    	PRODUCT_ID_IN,
    	PRODUCT_BARCODE,
    	PRODUCT_BARCODE_BETWEEN,
    	PRODUCT_NAME_LIKE,
    	PRODUCT_NAME_EQUALS,
    	PRODUCT_BARCODE_LIKE,
    	PRODUCT_TYPE_IN,
    	PRODUCT_TYPE_NOT_IN,
    	PRODUCT_ISACTIVE_IN,
    	PRODUCT_IS_FAVORITE,
    	PRODUCT_ISHIDDENONPANELS,
    	PRODUCT_ISHIDDENONBILLER,
    	PRODUCT_EXTERNAL_ID,
    	PRODUCT_UNITNAMEID_IN,
    	PRODUCT_ISHIDEONPOS,
    	PRODUCT_IS_EXISABLE,
    	PRODUCT_PACKAGE_ID,
    	PRODUCT_STOCKAMOUNT_POLARITY,
    	
    	
    	CUSTOMER_NAME_LIKE,
    	CUSTOMER_TYPE_MATCHES,
    	CUSTOMER_NIP_LIKE,
    	CUSTOMER_EXTERNAL_ID,
    	CUSTOMER_EXTERNAL_ID_IN,
    	CUSTOMER_ISACTIVE_IN,
    	
    	POINTSRULE_NAME_LIKE,
    	POINTSRULE_TYPE_MATCHES,
    	
    	COMMON_ISACTIVE_IN,
    	COMMON_DATEPERIOD,
    	COMMON_DATEPERIOD_ISACTIVE,
    	COMMON_OPERATOR_ID,
    	COMMON_DATE_CREATION_PERIOD,
    	COMMON_DATE_OPERATION_PERIOD,
    	COMMON_DATE_LASTUPDATE_PERIOD,
    	COMMON_ID_RANGE,
    	COMMON_TYPE_NUMBER,
    	COMMON_CUSTOMER_ID,
    	COMMON_ISLOCKEDGASTRO,
    	COMMON_POS_ID,
    	
    	DOCUMENT_TYPE,
    	DOCUMENT_EXT_TYPE,
    	DOCUMENT_NUMBER,
    	DOCUMENT_REPORT_NUMBER,
    	DOCUMENT_NIELSEN_EXPORTED,
    	DOCUMENT_NIELSEN_DO_NOT_EXPORT_ANYMORE,
    	DOCUMENT_PRINTERSTATUS_IN,
    	RECEIPT_PRINTOUT_NO_RANGE,
    	RECEIPT_PRINTOUT_NO_RANGE_ORDERED,
    	DOCUMENT_TRIFFT_EXPORTED,
    	DOCUMENT_PC_PARAGON_EXPORTED,
    	DOCUMENT_DOCNR_ISEMPTY
	
	}
	
}
