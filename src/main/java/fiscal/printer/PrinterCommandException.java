/*
 * Checked exception carrying only a message, with no cause or error detail.
 */
package fiscal.printer;

public class PrinterCommandException extends Exception {
   public PrinterCommandException(String message) {
      super(message);
   }
}
