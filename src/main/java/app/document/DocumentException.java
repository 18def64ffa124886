/*
 * Checked exception that carries a message and, optionally, a cause; DocumentVisitor.visit
 * declares it.
 */
package app.document;

public class DocumentException extends Exception {
    public DocumentException(String message) {
        super(message);
    }
    public DocumentException(String message, Throwable cause) {
        super(message, cause);
    }
}
