/*
 * An error detail that stores a source type, an index and a copy of a label, with kind fixed to
 * UNKNOWN; only the label is exposed, through getText.
 */
package fiscal.printer;

public class NamedValue implements PrinterException.ErrorDetail {

    private PrinterException.ErrorType source;
    private int index;
    private String label;
    private PrinterException.ReceiptPhase kind;

    NamedValue(PrinterException.ErrorType source, int index, String label) {

        this.source = source;
        this.index = index;
        // new String(label) throws NullPointerException if label is null.
        this.label = new String(label);

        this.kind = PrinterException.ReceiptPhase.UNKNOWN;
    }

    @Override
    public String getText() {
        return label;
    }
}
