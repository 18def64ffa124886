package pl.com.galnolix.receiptexport;

/**
 * Terminal details of the export service, as cached by TerminalHolder for the status screen.
 */
public class TerminalInfo {

    private final String displayText;

    TerminalInfo(String displayText) {
        this.displayText = displayText;
    }

    String getDisplayText() {
        return displayText;
    }
}
