/*
 * Prints a kitchen order ticket on a thermal printer over a serial port from an order Document
 * passed to visit. Each formatted line and paper feed is built as an escape command, given a
 * checksum and written by sendRaw, which opens the port before every write. visit lays out a
 * header, status notes, a 42-character item table with comments and descriptions, free text and a
 * large number, then feeds paper and finishes the document. initialize does its work once per
 * instance, guarded by the initialized flag.
 */
package fiscal.printer;

import app.decimal.Decimal;
import app.document.Document;
import app.document.DocumentException;
import app.logging.Logger;
import app.prefs.Preferences;
import app.serial.SerialPort;
import app.serial.SerialPortException;
import app.util.TextUtils;
import order.type.OrderType;
import java.util.logging.Level;

public class KitchenReceiptPrinter extends PosnetThermalPrinter implements FiscalPrinter {
   /**
    * Width of each wrapped item comment line: the 8-character prefix plus 20 characters exactly
    * fills the 28-character cell built for comment rows.
    */
   private final int charsPerLine = 20;

   KitchenReceiptPrinter(Preferences configPreferences, Preferences defaultPreferences, Logger logger, SerialPort serialPort) {
      super(configPreferences, defaultPreferences, logger, serialPort);
   }

   /**
    * Builds one command: ESC P, then doc type, printer id, bold, double width, spacing, double
    * height and font size as semicolon-separated numbers (booleans as 1 or 0), then $w, the
    * converted text and a carriage return, with the checksum appended before sending.
    */
   @Override
   protected void printFormattedLine(int docType, int printerId, String text, boolean bold, boolean doubleWidth, int verticalSpacing, boolean doubleHeight, int fontSize) throws PrinterException {
      this.sendRaw(
         this.appendChecksum(
            String.format(
               "\u001bP%d;%d;%d;%d;%d;%d;%d$w%s\r",
               docType,
               printerId,
               bold ? 1 : 0,
               doubleWidth ? 1 : 0,
               verticalSpacing,
               doubleHeight ? 1 : 0,
               fontSize,
               this.toPrinterCharset(text)
            )
         )
      );
   }

   /**
    * A SerialPortException from the write becomes a PrinterException with an IO_ERROR detail, so
    * callers handle a single exception type.
    */
   protected void sendRaw(String text) throws PrinterException {
      this.openPort();
      this.logMessage("PC:", text, 0);

      try {
         this.port.configure(text, true);
      } catch (SerialPortException e) {
         throw new PrinterException(MessageBundle.getInstance().getText("TFiscalPrinterThermal102.Blad_wyslania_znakow_na_port"), this.createError(PrinterException.ErrorType.IO_ERROR, 0));
      }
   }

   @Override
   public void visit(Document document) throws DocumentException {
      // Any PrinterException raised while printing stops the ticket and is rethrown as a
      // DocumentException carrying it as cause.
      try {
         this.setCharStyle(200, 1, 8);
         // The title depends only on whether w() is non-empty; the same test later decides whether
         // the Dokument line appears.
         this.printFormattedLine(
            200, 1, document.w().length() > 0 ? "ZAMÓWIENIE KUCHENNE" : "ZAMÓWIENIE", true, false, 0, true, 0
         );
         this.feedPaper(200);
         // A t() of -1 marks a unified ticket: the till line shows "Kuchnia" instead of u(), and
         // the heading shows "Wszystkie zamówienia" instead of "Zlecenie nr" and h().
         boolean isUnified = document.t() == -1;
         // Label plus padding is 38 characters: 6 + 32 here, 10 + 28 for Dokument, 10 + 28 for
         // Kierowca, 14 + 24 for the pager line.
         this.printFormattedLine(
            200, 1, "Kasa: " + TextUtils.padLeft(isUnified ? "Kuchnia" : document.u() + "", 32, ' '), false, false, 0, false, 0
         );
         if (document.w().length() > 0) {
            this.printFormattedLine(
               200, 1, "Dokument: " + TextUtils.padLeft(document.B(), 28, ' '), false, false, 0, false, 0
            );
         }

         this.printFormattedLine(
            200, 1, "Czas: " + TextUtils.padLeft(document.d().format("HH:mm:ss"), 32, ' '), false, false, 0, false, 0
         );
         // At most one order-type line is printed: eat-in or takeaway text right-aligned across
         // the full width, otherwise a line from x(), where "customerpickup" in any letter case
         // prints the self-pickup text instead of a driver name.
         if (document.M() == OrderType.EAT_IN) {
            this.printFormattedLine(
               200, 1, TextUtils.padLeft(this.toPrinterCharset("Na miejscu"), this.getLineWidth(), ' '), false, false, 0, false, 0
            );
         } else if (document.M() == OrderType.TAKEAWAY) {
            String warning = TextUtils.padLeft(this.toPrinterCharset("Na wynos"), this.getLineWidth(), ' ');
            this.printFormattedLine(200, 1, warning, false, false, 0, false, 0);
         } else if (document.x() != null && document.x().length() > 0) {
            String driverInfo = document.x().toLowerCase().equals("customerpickup")
               ? TextUtils.padLeft(this.toPrinterCharset("Odbiór własny"), this.getLineWidth(), ' ')
               : this.toPrinterCharset("Kierowca: " + TextUtils.padLeft(document.x(), 28, ' '));
            this.printFormattedLine(200, 1, driverInfo, false, false, 0, false, 0);
         }

         if (document.f() != null && document.f().length() > 0) {
            this.printFormattedLine(
               200, 1, this.toPrinterCharset("Numer pagera: " + TextUtils.padLeft(document.f(), 24, ' ')), false, false, 0, false, 0
            );
         }

         this.feedPaper(200);
         this.printFormattedLine(
            200, 1, this.toPrinterCharset(!isUnified ? "Zlecenie nr " + document.h() : "Wszystkie zamówienia"), true, false, 0, true, 0
         );
         // The table line needs w() to be non-null, non-empty and not "-1".
         if (document.w() != null && document.w().length() > 0 && !document.w().equals("-1")) {
            this.printFormattedLine(200, 1, "Stolik nr " + document.w(), false, false, 0, true, 0);
         }

         this.printFormattedLine(
            200, 1, document.getUserName() != null && document.getUserName().length() > 0 ? this.toPrinterCharset(document.getUserName()) : "", false, false, 0, true, 0
         );
         // Once m() marks the document cancelled, every item quantity below reads "anul." and the
         // two following notes are skipped.
         boolean isCanceled = false;
         if (document.m()) {
            this.printFormattedLine(200, 1, "Anulowano", false, false, 1, true, 0);
            isCanceled = true;
         }

         if (document.g() && !document.m()) {
            this.printFormattedLine(200, 1, "Zaktualizowano nr stolika", false, false, 1, true, 0);
         }

         if (document.a() && !document.m()) {
            this.printFormattedLine(200, 1, this.toPrinterCharset("Nastąpiły zmiany"), false, false, 1, true, 0);
         }

         if (document.isError()) {
            this.printFormattedLine(200, 1, this.toPrinterCharset("Przerwa w łączności"), false, false, 1, true, 0);
         }

         this.feedPaper(200);
         this.printLine(200, 1, TextUtils.fixedWidth("", this.getLineWidth(), this.getLineWidth(), '-'));
         this.printLine(200, 1, "LP | PRODUKT                   | " + this.toPrinterCharset("ILOŚĆ"));
         this.printLine(200, 1, TextUtils.fixedWidth("", this.getLineWidth(), this.getLineWidth(), '-'));

         document.z();
         for (int i = 0; i < document.y(); i++) {
            boolean deleted = false;

            // An item counts as deleted when its l() matches the l() of any entry in n(); deleted
            // items get no "## " marker and show "wyk." as quantity.
            for (int j = 0; j < document.n().length; j++) {
               if (document.getItem(i).l() != null && document.getItem(i).l().equals(document.n()[j].l())) {
                  deleted = true;
               }
            }

            String[] description = document.getItem(i).w();
            String lp = document.getItem(i).n() == 999 ? "" : Integer.toString(document.getItem(i).n());
            String name = this.toPrinterCharset(document.getItem(i).getName());
            if (document.getItem(i).a() && !deleted) {
               name = "## " + name;
            }

            if (document.getItem(i).p()) {
               name = "-" + name;
            } else if (document.getItem(i).F()) {
               name = "-" + name;
            }

            String number = "";
            String qty = "";
            // Cases are tried in order and the first match wins: cancelled item or document gives
            // "anul.", deleted gives "wyk.", item id -6 leaves it blank, C() gives "wazone",
            // otherwise the numeric value; with no b() both stay blank.
            if (document.getItem(i).b() != null) {
               if (document.getItem(i).k() && "Normal".equals(document.getItem(i).t()) || isCanceled) {
                  number = "";
                  qty = "anul.";
               } else if (deleted) {
                  number = "";
                  qty = "wyk.";
               } else if (document.getItem(i).getItemId() == -6) {
                  number = "";
                  qty = "";
               } else if (document.getItem(i).C()) {
                  number = "";
                  qty = "wazone";
               } else {
                  Decimal value = document.getItem(i).b();
                  // When the document's a() holds, the quantity gets an explicit sign: "+" if o()
                  // holds, "-" otherwise.
                  if (document.a()) {
                     number = value.o() ? "+" : "-";
                     if (value.i()) {
                        value = value.r();
                     }
                  }

                  qty = value.a("0.000");
               }
            }

            name = name.trim();
            String[] lines;
            // Names over 27 characters wrap onto extra rows; only the first row carries LP and
            // quantity.
            if (name.length() > 27) {
               lines = TextUtils.wrap(name, 27);
            } else {
               lines = new String[]{TextUtils.fixedWidth(name, 27, 27, ' ')};
            }

            for (int j = 0; j < lines.length; j++) {
               StringBuilder row = new StringBuilder("");
               String leftColumn = j == 0 ? TextUtils.fixedWidth(lp, 3, 3, ' ') : TextUtils.fixedWidth("", 3, 3, ' ');
               row.append(leftColumn);
               row.append("|");
               row.append(TextUtils.fixedWidth(lines[j], 27, 27, ' '));
               row.append("|");
               if (j == 0) {
                  row.append(number);
                  // Quantity is right-aligned to end the row at 42: 3 + 1 + 27 + 1 = 32 characters
                  // so far, so qty is padded to 10, or to 9 after a sign.
                  row.append(TextUtils.padLeft(qty, this.getLineWidth() - row.length(), ' '));
               }

               // Rows with a "-" sign or a cancelled quantity print double width; number and qty
               // are per item, so every wrapped row of that item takes the same branch.
               if (!"-".equals(number) && !"anul.".equals(qty)) {
                  this.printLine(200, 1, row.toString());
               } else {
                  this.printFormattedLine(200, 1, row.toString(), false, true, 0, false, 0);
               }
            }

            String comment = document.getItem(i).D();
            if (comment != null && comment.length() > 0) {
               // Each comment row is built from the 8-character prefix plus at most 20 characters
               // of text.
               lines = TextUtils.wrap(comment, this.charsPerLine);
               String leftColumn = "   |  - ";

               for (int j = 0; j < lines.length; j++) {
                  // CR and LF are stripped so text cannot break the fixed cells; each row is cut
                  // or padded to 28, then closed with the separator and a blank quantity area, and
                  // only the first row shows the dash marker.
                  String row = TextUtils.fixedWidth(leftColumn + this.toPrinterCharset(lines[j].replaceAll("(\\r|\\n)", "")), 28, 28, ' ');
                  row = row + "|        ";
                  this.printLine(200, 1, row);
                  leftColumn = "   |    ";
               }
            }

            // Items with F() set print no description lines, even when descriptions exist.
            if (!document.getItem(i).F() && description != null) {
               for (int j = 0; j < description.length; j++) {
                  String row = TextUtils.fixedWidth("   |  * " + this.toPrinterCharset(description[j].replaceAll("(\\r|\\n)", "")), 28, 28, ' ');
                  row = row + "|        ";
                  this.printLine(200, 1, row);
               }
            }
         }

         this.printLine(200, 1, TextUtils.fixedWidth("", this.getLineWidth(), this.getLineWidth(), '-'));
         String information = document.o();
         String tableNumber = document.h();
         if (information != null && information.length() > 0) {
            // Free text from o() is wrapped at 38 and printed with printer id 0 rather than 1.
            String[] lines = TextUtils.wrap(this.toPrinterCharset(information), 38);

            for (String line : lines) {
               this.printLine(200, 0, line);
            }
         }

         this.feedPaper(200);
         // h() prints as a large bold number only if it has at most three characters, is not in
         // excludedValues and parses to a positive int: "12" prints 12, while anything parsing to
         // 0 or less prints nothing.
         if (tableNumber != null && tableNumber.length() <= 3 && !TextUtils.inList(tableNumber, TextUtils.excludedValues)) {
            int number = TextUtils.parseIntOrDefault(tableNumber, 0);
            if (number > 0) {
               this.printFormattedLine(200, 0, Integer.toString(number), true, false, 0, false, 48);
            }
         }

         this.feedPaper(200);
         this.finishDocument(200);
      } catch (PrinterException e) {
         throw new DocumentException("Błąd podczas wydruku zamówienia kuchennego", e);
      }
   }

   /**
    * Fixed width used for the rules, the right-aligned lines and filling the quantity column.
    */
   @Override
   public int getLineWidth() {
      return 42;
   }

   /**
    * Repeated calls do nothing once initialized is true.
    */
   @Override
   public void initialize() {
      if (!this.initialized) {
         // Cleared before super.initialize() rather than after, so it is already false while the
         // base setup runs.
         this.autoFeed = false;
         super.initialize();

         // A failing command is only logged, so initialization still completes and the flag is
         // set.
         try {
            String cmd = this.appendChecksum(String.format("\u001bP1^c8\r%d\r", 0));
            this.sendCommand(cmd);
         } catch (PrinterException e) {
            logger.log(Level.WARNING, "Błąd ustawienie lini numeru systemowego paragonu", e);
         } catch (Exception e) {
            logger.log(Level.WARNING, "Błąd ustawienie lini numeru systemowego paragonu", e);
         }

         TextUtils.pause(150);
         this.initialized = true;
      }
   }

   /**
    * Sends ESC P n;255$w with its checksum straight to sendRaw; unlike printFormattedLine, no text
    * or carriage return follows.
    */
   @Override
   protected void feedPaper(int n) throws PrinterException {
      String cmd = this.appendChecksum(String.format("\u001bP%d;255$w", n));
      this.sendRaw(cmd);
   }
}
