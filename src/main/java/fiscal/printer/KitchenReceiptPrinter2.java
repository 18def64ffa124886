/*
 * Prints an order ticket to an ESC/POS device. It sends a header, then one line per item with a
 * price column, then an optional kitchen comment, and ends with a paper feed. visit builds each
 * text line with EscPosCommands and sends it through printLines. printLines calls ensurePortOpen
 * before every write, so the connection opens lazily on the first write. That first open also
 * prints any pending cancel marker and sends the init sequence. Printer errors are raised as
 * PrinterException and rethrown from visit as DocumentException.
 */
package fiscal.printer;

import app.datetime.CalendarDate;
import app.datetime.DateUtils;
import app.decimal.Decimal;
import app.document.Document;
import app.document.DocumentException;
import app.logging.Logger;
import app.prefs.Preferences;
import app.remote.config.ConfigSink;
import app.serial.SerialPort;
import app.serial.SerialPortException;
import app.util.TextUtils;
import java.util.List;
import order.type.OrderType;

public class KitchenReceiptPrinter2 extends BasePrinter implements FiscalPrinter {

    /**
     * Handed to setTimeout on the port each time ensurePortOpen opens it.
     */
    protected final int readTimeout = 5000;
    private boolean cutSkipped = false;
    private ConfigSink settings2;

    public KitchenReceiptPrinter2(Preferences deviceSetup, Preferences glob, Logger log,
                                  SerialPort sink2, ConfigSink settings2) {
        super(deviceSetup, glob, log, sink2);

        this.settings2 = settings2;
    }

    private String translate(String key) {
        return MessageBundle.getInstance().getText(key);
    }

    /**
     * Each chunk goes out in order through the port inherited from BasePrinter. Any exception,
     * including a failed open, becomes a PrinterException carrying only the original message, so
     * callers see one exception type.
     */
    private void printLines(List<EscPosCommands.CommandChunk> lines) throws PrinterException {
        try {
            ensurePortOpen();

            for (EscPosCommands.CommandChunk chunk : lines) {
                settings.writeBytes(chunk.getBytes(), true);
            }
        } catch (Exception e) {
            throw new PrinterException(e.getLocalizedMessage());
        }
    }

    @Override
    public void visit(Document input) throws DocumentException {
        try {
            boolean isDeleted = false;
            List<EscPosCommands.CommandChunk> lines;

            // A non-empty table number selects the longer heading. The three true flags are passed
            // unchanged to printTextWithFlags.
            lines = EscPosCommands.printTextWithFlags(input.getGastroTableNo().length() > 0
                    ? "ZAMÓWIENIE KUCHENNE"
                    : "ZAMÓWIENIE", true, true, true);
            printLines(lines);
            printLines(EscPosCommands.newLine());

            // A document with kasa id -1 is treated as a collective label. It prints a fixed word
            // in place of the POS number, and a summary line in place of the order number further
            // down.
            boolean labelDoc = input.getKasaId() == -1;

            printLines(EscPosCommands.printTwoColumns("Kasa:", labelDoc ? "Kuchnia" : "" + input.getPosNo()));

            if (input.getGastroTableNo().length() > 0) {
                printLines(EscPosCommands.printTwoColumns("Dokument:", input.getDocName()));
            }

            printLines(EscPosCommands.printTwoColumns("Czas:", input.getCreation().format2("HH:mm:ss")));

            if (input.getDiningOption() == OrderType.EAT_IN) {
                lines = EscPosCommands.printTextWithFlags("Na miejscu", false, true, false);
                printLines(lines);
            } else if (input.getDiningOption() == OrderType.TAKEAWAY) {
                lines = EscPosCommands.printTextWithFlags("Na wynos", false, true, false);
                printLines(lines);
            } else if (input.getDeliveryDriverName() != null && input.getDeliveryDriverName().length() > 0) {
                if (input.getDeliveryDriverName().toLowerCase().equals("customerpickup")) {
                    lines = EscPosCommands.printTextWithFlags("Odbiór własny", false, true, false);
                } else {
                    lines = EscPosCommands.printTwoColumns("Kierowca:", input.getDeliveryDriverName());
                }
                printLines(lines);
            }
            if (input.getExtraInfo() != null && input.getExtraInfo().length() > 0) {
                printLines(EscPosCommands.printTwoColumns("Numer pagera:", input.getExtraInfo()));
            }

            printLines(EscPosCommands.newLine());

            if (labelDoc) {
                lines = EscPosCommands.printTextWithFlags("Wszystkie zamówienia", false, true, false);
            } else {
                lines = EscPosCommands.printTextWithFlags("Zlecenie nr " + input.getOrderNo(), false, true, false);
            }
            printLines(lines);

            // Table "-1" is skipped here, although the heading choice above only checks for a
            // non-empty number.
            if (input.getGastroTableNo() != null && input.getGastroTableNo().length() > 0 &&
                    !input.getGastroTableNo().equals("-1")) {
                lines = EscPosCommands.printTextWithFlags("Stolik nr " + input.getGastroTableNo(),
                        false, true, false);
                printLines(lines);
            }

            String userName = input.getUserName() != null && input.getUserName().length() > 0 ?
                    input.getUserName() : "";
            lines = EscPosCommands.printTextWithFlags(userName, false, true, false);
            printLines(lines);

            // isDeleted is remembered so that every item's price column reads "anul." further
            // down.
            if (input.isDeleted()) {
                lines = EscPosCommands.printTextWithFlags("Anulowano", false, true, false);
                printLines(lines);
                isDeleted = true;
            }

            // The table-update and changes notices are both suppressed on a deleted document, so
            // only the cancellation notice shows.
            if (input.isPendingSend()) {
                if (!input.isDeleted()) {
                    lines = EscPosCommands.printTextWithFlags("Zaktualizowano nr stolika", false, true, false);
                    printLines(lines);
                }
            }

            if (input.isChanged()) {
                if (!input.isDeleted()) {
                    lines = EscPosCommands.printTextWithFlags("Nastąpiły zmiany", false, true, false);
                    printLines(lines);
                }
            }

            if (input.isError()) {
                lines = EscPosCommands.printTextWithFlags("Przerwa w łączności", false, true, false);
                printLines(lines);
            }

            printLines(EscPosCommands.newLine());

            printLines(EscPosCommands.printText("--------------------------------")); // 32
            printLines(EscPosCommands.printText(" PRODUKT              |  ILOŚĆ  "));  // 32
            printLines(EscPosCommands.printText("--------------------------------")); // 32

            // Items are sorted before the loop, because the course separators below depend on
            // equal course numbers being adjacent.
            input.sortItems();

            int prevCourse = 0;

            for (int i = 0; i < input.getItemCount(); i++) {
                boolean isDone = false;

                // An item counts as done when its key equals the key of any entry in
                // getDoneItems(). An item with a null key is never done.
                for (int j = 0; j < input.getDoneItems().length; j++) {
                    if (input.getItem(i).getKey() != null &&
                            input.getItem(i).getKey().equals(input.getDoneItems()[j].getKey())) {
                        isDone = true;
                    }
                }

                String[] modifs = input.getItem(i).getModifiers();

                int courseNo = input.getItem(i).getCourseNo();
                String itemName = input.getItem(i).getName();

                // New items not yet done get a "## " prefix. Storno and return items get a leading
                // "-", which goes outside the "## " when both apply.
                if (input.getItem(i).isNew() && isDone == false) {
                    itemName = "## " + itemName;
                }
                if (input.getItem(i).isStorno()) {
                    itemName = "-" + itemName;
                } else if (input.getItem(i).isReturnItem()) {
                    itemName = "-" + itemName;
                }
                String priceDesc = "";
                String sign = "";

                // The price column is left blank when the item has no price. It reads "anul." for
                // a comment-only change on a Normal price type or on a deleted document. It reads
                // "wyk." for a done item, and is blank for item id -6. Otherwise it shows the
                // price with three decimals.
                if (input.getItem(i).getPrice() != null) {
                    if ((input.getItem(i).isChangedOnlyGastroComment() && "Normal".equals(input.getItem(i).getPriceType())) ||
                            isDeleted) {
                        priceDesc = "anul.";
                    } else if (!isDone) {
                        if (input.getItem(i).getItemId() == -6) {
                            priceDesc = "";
                            sign = "";
                        } else {
                            Decimal curr = input.getItem(i).getPrice();

                            // On a changed document the sign moves to its own column and the
                            // amount is printed unsigned. For example, -2.5 gives sign "-" and
                            // "2.500", while 1.2 gives "+" and "1.200".
                            if (input.isChanged()) {
                                if (curr.isPositive()) {
                                    sign = "+";
                                } else {
                                    sign = "-";
                                }
                                if (curr.isNegative()) {
                                    curr = curr.negate();
                                }
                            } else {
                                sign = "";
                            }

                            priceDesc = curr.format("0.000");
                        }

                    } else {
                        priceDesc = "wyk.";
                    }
                }
                // A separator is printed only when the course changes to a non-zero number. Course
                // 999 gets a plain dash line, and only when the previous item had a course. For
                // example, courses 0, 1, 1, 999 print "- 1 -" before the first course-1 item and a
                // plain dash line before the 999 item.
                if (courseNo != prevCourse && courseNo != 0) {
                    if (courseNo == 999) {
                        if (prevCourse != 0) {
                            String linesLeft = TextUtils.fillLine("-", getCharWidth(), ' ');
                            lines = EscPosCommands.printText(linesLeft);
                            printLines(lines);
                        }
                    } else {
                        String linesLeft = TextUtils.fillLine("- " + courseNo + " -", getCharWidth(), ' ');
                        lines = EscPosCommands.printText(linesLeft);
                        printLines(lines);
                    }
                }

                String psTxt = itemName.trim();

                // A name over 22 characters keeps its first 20 plus "..". The price is
                // right-aligned after it, and the rest of the name wraps into 20-wide continuation
                // lines. For example, a 30-character name leaves 10 characters for one
                // continuation line.
                if (psTxt.length() > 22) {
                    String s1 = psTxt.substring(20);
                    String[] lines1 = TextUtils.wrapText(s1, 20);

                    psTxt = psTxt.substring(0, 20);
                    psTxt += "..";
                    // The price is padded to fill the line width minus the name, the space and the
                    // sign. On a 32-column line with a 22-character name and sign "+", that leaves
                    // 8 columns.
                    String linesLeft = TextUtils.padLeft(priceDesc, getCharWidth() - (psTxt + " " + sign).length(), ' ');
                    lines = EscPosCommands.printText((psTxt + " " + sign) + linesLeft);
                    printLines(lines);

                    for (String s : lines1) {
                        s = TextUtils.padRight(s, ' ', 20);
                        lines = EscPosCommands.printText(".." + s + "|         ");
                        printLines(lines);
                    }
                } else {
                    // A short name is padded to exactly 22 columns so the price column lines up
                    // with the wrapped case.
                    psTxt = TextUtils.fitWidth(psTxt, 22, 22, ' ');
                    String linesLeft = TextUtils.padLeft(priceDesc, getCharWidth() - (psTxt + " " + sign).length(), ' ');
                    lines = EscPosCommands.printText((psTxt + " " + sign) + linesLeft);
                    printLines(lines);
                }

                String comment = input.getItem(i).getComment();
                if (comment != null && comment.length() > 0) {
                    // The comment is split into 24-wide pieces. The first piece is prefixed "  -
                    // ", later ones four spaces, and each line is fitted to 28 columns with CR and
                    // LF removed.
                    String[] cmntLines = TextUtils.splitToWidth(comment, 24);
                    String prefix = "  - ";
                    for (int j = 0; j < cmntLines.length; j++) {
                        printLines(EscPosCommands.printText(TextUtils.fitWidth(prefix +
                                cmntLines[j].replaceAll("(\\r|\\n)", ""), 28, 28, ' ')));
                        prefix = "    ";
                    }
                }

                // Modifiers are listed under the item unless it is a return item.
                if (!input.getItem(i).isReturnItem() && modifs != null) {
                    for (int j = 0; j < modifs.length; j++) {
                        printLines(EscPosCommands.printText(TextUtils.fitWidth("  * " +
                                modifs[j].replaceAll("(\\r|\\n)", ""), 28, 28, ' ')));
                    }
                }

                // Updated after every item, so the course comparison above always looks at the
                // immediately preceding item.
                prevCourse = courseNo;
            }

            printLines(EscPosCommands.printText("--------------------------------")); // 32

            if (input.getKitchenComment() != null && input.getKitchenComment().length() > 0) {
                if (input.isFlagged()) {
                    lines = EscPosCommands.printTextWithFlags("## Komentarz", false, true, false);
                } else {
                    lines = EscPosCommands.printTextWithFlags("Komentarz", false, true, false);
                }

                printLines(lines);

                // The kitchen comment goes through the prepareText hook, then wraps at the full
                // line width rather than the 24 used for item comments.
                String txt = prepareText(input.getKitchenComment());
                String[] cmntLines = TextUtils.splitToWidth(txt, getCharWidth());
                for (String s : cmntLines) {
                    printLines(EscPosCommands.printText(s));
                }
            }

            printLines(EscPosCommands.feedLines());

        } catch (PrinterException e) {
            // Only PrinterException is mapped to a DocumentException with the translated message,
            // and the cause is kept.
            throw new DocumentException(translate("TFiscalPrinterElzabSTX.Blad_podczas_wydruku_potwierdzenia"), e);
        }
    }

    @Override
    public void closeConnection() {
        if (settings != null) {
            settings.close();
        }
    }

    @Override
    public CalendarDate getPrinterTime() {
        // Returns the host's current time without querying the device.
        return DateUtils.now();
    }

    @Override
    public int getCharWidth() {
        return EscPosCommands.getLineWidth();
    }

    @Override
    public ReceiptFormat getReceiptFormat(int docType) {
        // Declares an empty layout: no amount lines, a line count of 0, not fiscal-only, and no
        // copies.
        return new ReceiptFormat() {
            @Override
            public AmountSource[] getPrimaryLines() {
                return new AmountSource[0];
            }

            @Override
            public AmountSource[] getSecondaryLines() {
                return new AmountSource[0];
            }

            @Override
            public boolean isFiscalOnly() {
                return false;
            }

            @Override
            public int getLineCount() {
                return 0;
            }

            @Override
            public boolean isCopyAllowed() {
                return false;
            }
        };
    }

    @Override
    public void setPrinterTime(CalendarDate when) {

    }

    /**
     * When clockSource is set, a cancellation marker is printed before the field is cleared. The
     * nested printLines call reaches ensurePortOpen, which returns at once because the port is
     * already active by then.
     */
    public void cancelPending() throws PrinterException {
        if (clockSource != null) {
            List<EscPosCommands.CommandChunk> lines = EscPosCommands.printTextWithFlags(
                    translate("TFiscalPrinterEscPos.ANULOWANO"), true, true, false);
            printLines(lines);
        }
        clockSource = null;
    }

    /**
     * Identity here; subclasses can override it to transform the kitchen comment before wrapping.
     */
    protected String prepareText(String input) {
        return input;
    }

    public void cutPaper() throws PrinterException {
        // Sends the device init sequence. Like cancelPending, it reuses printLines and relies on
        // the port already being active.
        List<EscPosCommands.CommandChunk> lines = EscPosCommands.initCommands();
        printLines(lines);
    }

    public boolean isCancelPending() {
        return clockSource != null;
    }

    protected void ensurePortOpen() throws PrinterException {
        // An already active port returns immediately. This early return is what stops
        // cancelPending and cutPaper from recursing back into this method.
        if (settings.isActive()) {
            return;
        }

        try {
            // a port name containing ':' is an address, anything else a serial device
            if (port.contains(":")) {
                settings.writeString(port);
            } else {
                // Serial devices open at 9600 baud, 8 data bits, 1 stop bit and even parity.
                settings.open(port, SerialPort.BaudRate.BR__9600, SerialPort.DataBits.DATABITS_8,
                        SerialPort.StopBits.STOPBITS_1, SerialPort.Parity.PARITY_EVEN);
            }
            settings.setTimeout(readTimeout);
        } catch (SerialPortException e) {
            throw new PrinterException(translate("TFiscalPrinterEscPos.Blad_otwarcia_portu_komunikacyjnego") +
                    e.getLocalizedMessage());
        }

        // The pending cancel marker and the init sequence run only on the open path, after the
        // timeout is set, so each new connection starts with them.
        if (isCancelPending()) {
            cancelPending();
        }

        if (!cutSkipped) {
            cutPaper();
        }
    }
}
