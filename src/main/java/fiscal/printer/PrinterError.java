/*
 * Checked exception for printer failures, with a message and an optional cause.
 */
package fiscal.printer;

public class PrinterError 
extends Exception {

    public PrinterError(String message) {
        super(message);
    }

	public PrinterError(String s, Exception ex) {
		super(s, ex);
	}
}
