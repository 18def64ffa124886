/*
 * Empty implementation of FiscalPrinter.ReceiptTrailerMarker that declares no members of its own.
 */
package fiscal.printer;

class NoOpPrinterListener implements FiscalPrinter.ReceiptTrailerMarker {
}
