/*
 * Builds document-related WHERE-clause conditions and their bound parameters for report queries,
 * in the same shape as CommonFilter. The private constructor leaves the three static factories as
 * the only way to create one, and each stores a comma-separated or single-digit string.
 * filterSql() places that string inside an IN(...) list. parameters() returns null for any type it
 * does not list, so callers must accept a null array.
 */
package app.filter.criteria;

import app.data.DataRepository.DocumentType;
import app.param.NamedValue;
import app.param.ParamFactory;

public class DocumentFilter implements ReportFilter {
	
	private final FilterType type;
	private final Object value;
	
	private DocumentFilter(FilterType type, Object value) {
		this.type = type;
		this.value = value;
	}
	
	public static ReportFilter documentType(DocumentType... types) {
		StringBuilder b = new StringBuilder();
		for(DocumentType t : types) {
			// Two types whose codes are 3 and 7 give "3,7,", which is trimmed to "3,7", and
			// filterSql then produces " AND Type IN(3,7)".
			b.append(t.getCode() + ",");
		}
		if(b.toString().endsWith(",")) {
			b.deleteCharAt(b.length()-1);
		}
		return new DocumentFilter(FilterType.DOCUMENT_TYPE, b.toString());
	}
	
	public static DocumentFilter nielsenExported(boolean exported) {
		// The flag is stored as the text "1" or "0" so it can go straight into the IN list.
		return new DocumentFilter(FilterType.DOCUMENT_NIELSEN_EXPORTED, String.valueOf(exported ? 1 :0));
	}
	
	public static DocumentFilter nielsenNotExported(boolean exported) {
		return new DocumentFilter(FilterType.DOCUMENT_NIELSEN_DO_NOT_EXPORT_ANYMORE, String.valueOf(exported ? 1 :0));
	}

	@Override
	public NamedValue[] parameters() {
		switch(type) {
		case DOCUMENT_TYPE:
			return new NamedValue[]{
				ParamFactory.stringParam("Type", "")
			};
		case DOCUMENT_EXT_TYPE:
			return new NamedValue[]{
					ParamFactory.stringParam("ExtType", "")					
			};
		case DOCUMENT_PRINTERSTATUS_IN:
			return new NamedValue[]{
					ParamFactory.stringParam("PrinterStatus", "")					
			};
				
		default:
			return null;
		}
	}

	@Override
	public FilterType getType() {
		return type;
	}

	@Override
	public String filterSql() {
		switch(type) {
		case DOCUMENT_TYPE:
			return new StringBuilder().append(" AND Type IN(").append((String)value).append(")").toString();
			
		case DOCUMENT_EXT_TYPE:
			return new StringBuilder().append(" AND ExtType IN(").append((String)value).append(")").toString();
		
		case DOCUMENT_NIELSEN_EXPORTED:
			return new StringBuilder().append(" AND NielsenExported IN(").append(value).append(")").toString();
			
		case DOCUMENT_NIELSEN_DO_NOT_EXPORT_ANYMORE:
			return new StringBuilder().append(" AND NielsenStopExport IN (").append(value).append(")").toString();
			
		case DOCUMENT_DOCNR_ISEMPTY:
			// Treats a null DocNr and an empty one alike.
			return " AND (DocNr is null or DocNr='')";

		case DOCUMENT_PRINTERSTATUS_IN:
			return new StringBuilder().append(" AND PrinterStatus IN(").append((String)value).append(")").toString();
			
		
		default:
			return "";
		}	
	}

	@Override
	public Object getValue() {
		return value;
	}



}
