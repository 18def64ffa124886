/*
 * Static entry points that hide DocumentImpl and DocumentItemImpl behind the Document interfaces.
 * A document is built from its parts or rebuilt from a stored UdrStruct, and a single item is
 * built from its parts.
 */
package app.document;

import java.util.ArrayList;

import app.datetime.CalendarDate;
import app.decimal.Decimal;
import app.document.Document.DocumentItem;
import app.document.Document.DocumentType;
import udr.model.DataException;
import udr.model.UdrIdentifier;
import udr.model.UdrStruct;

public class DocumentFactory {
	
	/**
	 * The String posNo becomes the document's full order number, while the int posno becomes its
	 * POS number. The items are copied into new item objects, so later changes to the given list
	 * do not reach the document.
	 */
	public static Document create(ArrayList<DocumentItem> items, int printerId, String posNo,
			String orderNo, String user, String gastroTableNo, DocumentType type, CalendarDate creation,
			String docName, int kasa, int posno, UdrIdentifier dokId, String kitchenComment, Integer containerId, boolean isOrderDisplaySerialized) {
		Document d = new DocumentImpl(items, printerId, posNo, orderNo, user, gastroTableNo, type, creation, docName, kasa, posno, dokId, kitchenComment, containerId, isOrderDisplaySerialized);
		return d;
	}	

	/**
	 * Rebuilds a document from a struct shaped like the output of toStruct.
	 */
	public static Document fromStruct(UdrStruct entry) throws DataException {
		return new DocumentImpl(entry);
	}
	
	/**
	 * Arguments pass straight through in the same order, so callers must keep the positions of the
	 * many same-typed parameters aligned.
	 */
	public static Document.DocumentItem createItem(int itemId, boolean formulaItem, boolean gastroSetItem,
			boolean firstGastroSetItem, Decimal quantity, String name, String abbrevName,
			String[] gastroComments, boolean storno, String stornoType,
			Decimal price, String description1, String description2, String description3,
			String description4, String description5,
			String gastroSetName, String uuid, String parentUuid, int itemOrder,
			String comment, Document.DocumentItem.ItemWriteType itemState, boolean finalized, String gastroSetComment, Document.DocumentItem.ItemKind kind, boolean weighted, int[] kitchenPrinterNumbers, CalendarDate kitchenTime){
		return new DocumentItemImpl(itemId, formulaItem, gastroSetItem, firstGastroSetItem,
				quantity, name, abbrevName,
				gastroComments, storno, stornoType,
				price, description1, description2, description3, description4,
				description5, gastroSetName, uuid, parentUuid, itemOrder, comment, itemState, finalized, gastroSetComment, kind, weighted, kitchenPrinterNumbers, kitchenTime);
	}

}
