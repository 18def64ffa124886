package app.document;

import udr.model.DataException;

/**
 * Copies a document through its record, as DocumentFactory.fromStruct(doc.toStruct()).
 */
public class DocumentCopier {

	public static Document copy(Document document) throws DataException {
		return DocumentFactory.fromStruct(document.toStruct());
	}
}
