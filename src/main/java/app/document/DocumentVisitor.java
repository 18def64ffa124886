/*
 * Callback that handles one Document and may reject it with a DocumentException.
 */
package app.document;

public interface DocumentVisitor {
	public void visit(Document doc) throws DocumentException;
}
