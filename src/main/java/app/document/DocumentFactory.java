package app.document;

import java.util.ArrayList;

import app.datetime.CalendarDate;
import app.decimal.Decimal;
import app.document.Document.DocumentItem;
import app.document.Document.DocumentType;
import udr.model.DataException;
import udr.model.UdrIdentifier;
import udr.model.UdrStruct;

/**
 * Entry point for code outside this package, since DocumentImpl and its constructors are
 * package-private.
 */
public class DocumentFactory {
	
	/**
	 * posNo becomes the full order number and posno the numeric POS number. items and type must
	 * not be null.
	 */
	public static Document create(ArrayList<DocumentItem> items, int printerId, String posNo,
			String orderNo, String user, String gastroTableNo, DocumentType type, CalendarDate creation,
			String docName, int kasa, int posno, UdrIdentifier dokId, String kitchenComment, Integer containerId, boolean isOrderDisplaySerialized) {
		Document d = (Document)new DocumentImpl(items, printerId, posNo, orderNo, user, gastroTableNo, type, creation, docName, kasa, posno, dokId, kitchenComment, containerId, isOrderDisplaySerialized);
		return d;
	}	

	/**
	 * Builds a document from a stored record. Required keys and defaults are those of the
	 * DocumentImpl struct constructor.
	 */
	public static Document fromStruct(UdrStruct entry) throws DataException {
		return (Document)new DocumentImpl(entry);
	}
	
	/**
	 * Arguments are passed on positionally, and many neighbouring parameters are Strings. A
	 * swapped pair still compiles and silently fills the wrong field.
	 */
	public static Document.DocumentItem createItem(int itemId, boolean visible, boolean weighted,
			boolean linked, Decimal unit, String comment, String remark,
			String[] attributes, boolean groupable, String code,
			Decimal price, String name, String desc, String label,
			String note, String category,
			String size, String printerName, String discount, int groupId,
			String variant, Document.DocumentItem.ItemWriteType type, boolean printable, String unitName, Document.DocumentItem.ItemKind kind, boolean voided, int[] ids, CalendarDate taxRate){
		return (Document.DocumentItem)new DocumentItemImpl(itemId, visible, weighted, linked,
				unit, comment, remark,
				attributes, groupable, code,
				price, name, desc, label, note,
				category, size, printerName, discount, groupId, variant, type, printable, unitName, kind, voided, ids, taxRate);
	}

}
