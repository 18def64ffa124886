/*
 * Drives a serial fiscal printer with a framed text protocol. Every command goes through
 * sendAndParse, which writes a Command frame, reads bytes until a reply frame ends, and turns a
 * nonzero error code into a PrinterException carrying the printer's own error text.
 * ensureConnected opens the port lazily, cancels an open receipt when none is tracked, and runs
 * initialize once. initialize loads the tax-rate table, writes six header lines and detects the
 * model, which then sets the line width and print timeouts. printOrder lays out an order ticket
 * from a Document with ReceiptBuilder and prints it through printReceiptBody, while readTotals
 * gathers counters, tax totals and device data selected by a bit mask.
 */
package fiscal.printer;

import app.datetime.CalendarDate;
import app.datetime.DateUtils;
import app.decimal.Decimal;
import app.decimal.Decimals;
import app.document.Document;
import app.document.DocumentException;
import app.logging.Logger;
import app.prefs.Preferences;
import app.serial.SerialPort;
import app.serial.SerialPortException;
import app.util.TextUtils;
import fiscal.printer.PrinterException.ErrorType;
import fiscal.printer.ReceiptBuilder.Command;
import fiscal.printer.ReceiptBuilder.Command.CommandArgument;
import fiscal.printer.ReceiptBuilder.PrinterModel;
import fiscal.printer.ReceiptBuilder.PrinterType;
import fiscal.printer.ReceiptBuilder.Receipt;
import fiscal.printer.ReceiptBuilder.ReceiptLine;
import fiscal.printer.ReceiptBuilder.Response2;
import java.util.List;
import java.util.logging.Level;
import order.type.OrderType;

/**
 * Uses inherited state from BasePrinter: settings (the port object), port (its name), callback,
 * addLines, clockSource, trace and createError.
 */
class ElzabStxPrinter extends BasePrinter implements FiscalPrinter {
   protected final int shortTimeout = 5000;
   protected final int longTimeout = 15000;
   /**
    * Fixed at LATINII. toPrinterCharset uses it to convert outgoing text and to pick its character
    * filter, and readText uses it to decode error descriptions.
    */
   protected final TextUtils.Charset encoding;
   /**
    * Starts at 42 and becomes 48 only when initialize detects a SIGMA model. getCharWidth returns
    * it, and printOrder uses it to size rows.
    */
   protected int lineWidth;
   /**
    * Stays OTHER/BASIC until initialize reads the model string. The model chooses print timeouts
    * in printReceiptBody and the error-710 message in sendAndParse.
    */
   protected PrinterModel printerModel;
   protected PrinterType printerType;
   /**
    * Set to true before any initialization command is sent, so sends that pass through
    * ensureConnected cannot re-enter initialize. It is reset only when loading tax rates fails.
    */
   private boolean initialized;
   private ReceiptBuilder receiptFormatter;
   /**
    * Holds rates in the printer's slot order, with 100 marking an exempt slot and 101 an unused
    * one. While the array is empty, readTotals calls initialize.
    */
   protected Decimal[] taxRates;
   private String[] paymentNames;
   private int itemCounter;

   protected ElzabStxPrinter(Preferences preferences, Preferences printerPreferences, Logger logger, SerialPort serialPort) {
      super(preferences, printerPreferences, logger, serialPort);
      this.encoding = TextUtils.Charset.LATINII;
      this.lineWidth = 42;
      this.printerModel = PrinterModel.OTHER;
      this.printerType = PrinterType.BASIC;
      this.initialized = false;
      this.receiptFormatter = new ReceiptBuilder(this.encoding, this.lineWidth);
      this.taxRates = new Decimal[0];
      this.paymentNames = new String[2];
      this.itemCounter = 0;
   }

   /**
    * Asks the printer (YER with argument T) for the description of an error code and converts it
    * to UTF-8. Any failure yields an empty string, so building an error message cannot itself
    * throw.
    */
   private String readText(int errorCode) {
      String text = "";
      try {
         text = TextUtils.convert(this.send("YER", new CommandArgument("T", Integer.toString(errorCode))).getField("U"), this.encoding, TextUtils.Charset.UTF8);
      } catch (Exception e) {
      }
      return text;
   }

   /**
    * Reads status register R through YSR. The S field must split on the record separator into
    * exactly two parts. The second part's first character is skipped and the rest is parsed as
    * hex. For example, "x0200" gives 0x200 = 512, so bit 9 is set. Any other part count returns
    * false.
    */
   private boolean isStatusBitSet(int register, int bit) {
      Response2 response = this.send("YSR", new CommandArgument("R", Integer.toString(register)));
      String[] parts = TextUtils.split(response.getField("S"), "\u001e");
      return parts.length == 2 ? (Long.valueOf(Long.parseLong(parts[1].substring(1), 16)) >> bit & 1L) == 1L : false;
   }

   /**
    * Sends the receipt as one printout: RNP with K opens it, one RNP with N is sent per line, and
    * RNP with M ends it, with idle waits before and after.
    */
   private void printReceiptBody(Receipt receipt) throws PrinterException {
      try {
         this.waitUntilIdle();
         // Opening the printout gets a 10 s timeout instead of the port's current one.
         this.sendWithTimeout("RNP", 10000, new CommandArgument("K"));
         for (ReceiptLine line : receipt.getLines()) {
            this.send("RNP", new CommandArgument("N", line.toString()));
         }

         // The timeout for the closing M step is 5000 ms by default, 30000 for ZETA, 15000 for T10
         // (5000 × 3) and 10000 for CUBE (doubled at the call).
         int timeout = 5000;
         PrinterModel model = this.printerModel;
         if (model == PrinterModel.ZETA) {
            timeout = 30000;
         }

         if (model == PrinterModel.T10) {
            timeout *= 3;
         }

         this.sendWithTimeout("RNP", model == PrinterModel.CUBE ? timeout * 2 : timeout, new CommandArgument("M"));
         this.waitUntilIdle();
      } catch (PrinterException e) {
         // On a printer error, this tries to close the printout and wait for idle so the device is
         // not left mid-printout. Failures here are ignored so that the original exception is the
         // one rethrown.
         try {
            this.send("RNP", new CommandArgument("M"));
            this.waitUntilIdle();
         } catch (Exception ignored) {
         }
         throw e;
      } catch (Exception e) {
         // Any other exception is rewrapped, keeping only its localized message.
         throw new PrinterException(e.getLocalizedMessage());
      }
   }

   /**
    * Same as send, but with the port timeout temporarily set to timeout milliseconds.
    */
   private Response2 sendWithTimeout(String command, int timeout, CommandArgument... arguments) throws PrinterException {
      return this.sendTimed(true, command, timeout, arguments);
   }

   /**
    * Error checking is on. There is no throws clause because sendAndParse rethrows checked
    * exceptions unchecked.
    */
   private Response2 send(String command, CommandArgument... arguments) {
      return this.sendAndParse(true, command, arguments);
   }

   /**
    * ensureConnected runs before the old timeout is read, so a freshly opened port's timeout
    * (5000, or 15000 on CUBE) is the value restored afterwards.
    */
   private Response2 sendTimed(boolean checkError, String command, int timeout, CommandArgument... arguments) throws PrinterException {
      this.ensureConnected();
      int previousTimeout = this.settings.getTimeout();
      this.settings.setTimeout(timeout);
      try {
         return this.sendAndParse(checkError, command, arguments);
      } finally {
         // Restoring in finally keeps a long print timeout from leaking into later commands, even
         // when the send fails.
         this.settings.setTimeout(previousTimeout);
      }
   }

   /**
    * Writes one command frame and returns the first complete reply frame. When checkError is true
    * and the reply carries a nonzero error code, the printer's description of that error is
    * attached to the response.
    */
   private Response2 sendAndParse(boolean checkError, String command, CommandArgument... arguments) {
      try {
         this.ensureConnected();
         try {
            Command request = new Command(command, arguments);
            Response2 frame = new Response2(request);
            this.trace("PC:", frame.toString(), 0);
            this.settings.writeBytes(frame.toBytes(), true);
            StringBuilder builder = new StringBuilder();
            // Bytes are read one at a time. When the port reports no pending bytes after a read,
            // the loop ends and falls through to the "not responding" error.
            while (true) {
               byte received = this.settings.get();
               if (this.settings.available() == 0) {
                  break;
               }

               // STX (2) starts a new frame, ETX (3) ends it
               if (received == 2) {
                  // Resetting on STX drops any stray bytes received before the frame start.
                  builder.setLength(0);
               }

               builder.append((char) received);
               if (received == 3) {
                  this.trace("DF:", ReceiptBuilder.toReadable(builder.toString()), 0);
                  // The reply is parsed against the command of the frame that was sent.
                  Response2 response = new Response2(frame.getCommand(), TextUtils.orEmpty(builder.toString()));
                  if (checkError && response.getErrorCode() != 0) {
                     PrinterModel model = this.printerModel;
                     // On D10 and ZETA models, error 710 also shows the reply's raw text to the
                     // user through the callback before the error is recorded.
                     if ((model == PrinterModel.D10 || model == PrinterModel.ZETA) && response.getErrorCode() == 710) {
                        this.trace("PC:", "[" + response.getRawText() + "]", 0);
                        this.callback.showMessage(response.getRawText());
                     }

                     // Attaches the command name, the text fetched by readText and the reply's
                     // error details to the response.
                     response.setError(command, this.readText(response.getErrorCode()), response.getErrorDetails());
                  }

                  return response;
               }
            }

            this.trace("DF:", builder.toString(), 0);
            this.trace("DF:", "Drukarka nie odpowiada", 0);
            throw new PrinterException(MessageBundle.getInstance().getString("TFiscalPrinterElzabSTX.Drukarka_nie_odpowiada"));
         } catch (SerialPortException e) {
            // Serial port failures become an IO_ERROR PrinterException that keeps the cause.
            throw new PrinterException(MessageBundle.getInstance().getString("TFiscalPrinterElzabSTX.Blad_komunikcji_z_drukarka"),
                  this.createError(ErrorType.IO_ERROR, 0), e);
         } catch (PrinterException e) {
            throw e;
         } catch (Exception e) {
            throw new PrinterException(e.getLocalizedMessage());
         }
      } catch (Throwable thrown) {
         // Rethrows checked exceptions, PrinterException included, without declaring them, so
         // callers of send still receive them.
         throw sneakyThrow(thrown);
      }
   }

   /**
    * Polls status register 2, bit 9, once a second. It gives up after 15 checks (about 15 s) and
    * returns normally even if the bit is still set.
    */
   private void waitUntilIdle() {
      int attempts = 0;

      while (this.isStatusBitSet(2, 9)) {
         ++attempts;
         TextUtils.sleep(1000);
         if (attempts == 15) {
            break;
         }
      }
   }

   @Override
   public void printOrder(Document document) throws DocumentException {
      try {
         Receipt receipt = new Receipt();
         // The title depends on whether a table number is present (non-empty).
         receipt.add(this.receiptFormatter.title(document.getGastroTableNo().length() > 0 ? "ZAMÓWIENIE KUCHENNE" : "ZAMÓWIENIE", true, true));
         receipt.add(this.receiptFormatter.emptyLine());
         // A kasaId of -1 marks a ticket covering all orders. It prints a fixed label instead of
         // the POS number and a summary title instead of the order number.
         boolean allOrders = document.getKasaId() == -1;
         receipt.add(this.receiptFormatter.labelValue("Kasa:", !allOrders ? "" + document.getPosNo() : "Kuchnia"));
         if (document.getGastroTableNo().length() > 0) {
            receipt.add(this.receiptFormatter.labelValue("Dokument:", document.getDocName()));
         }

         receipt.add(this.receiptFormatter.labelValue("Czas:", document.getCreation().format2("HH:mm:ss")));
         List<ReceiptLine> lines;
         // Only one line is added: the dining option wins, then the driver name. A driver named
         // "customerpickup" (any case) prints a title instead of a label.
         if (document.getDiningOption() == OrderType.EAT_IN) {
            lines = this.receiptFormatter.title("Na miejscu", false, true);
            receipt.add(lines);
         } else if (document.getDiningOption() == OrderType.TAKEAWAY) {
            lines = this.receiptFormatter.title("Na wynos", false, true);
            receipt.add(lines);
         } else if (document.getDeliveryDriverName() != null && document.getDeliveryDriverName().length() > 0) {
            lines = document.getDeliveryDriverName().toLowerCase().equals("customerpickup") ? this.receiptFormatter.title("Odbiór własny", false, true)
                  : this.receiptFormatter.labelValue("Kierowca:", document.getDeliveryDriverName());
            receipt.add(lines);
         }

         if (document.getExtraInfo() != null && document.getExtraInfo().length() > 0) {
            receipt.add(this.receiptFormatter.labelValue("Numer pagera:", document.getExtraInfo()));
         }

         receipt.add(this.receiptFormatter.emptyLine());
         receipt.add(this.receiptFormatter.title(!allOrders ? "Zlecenie nr " + document.getOrderNo() : "Wszystkie zamówienia", false, true));
         if (document.getGastroTableNo() != null && document.getGastroTableNo().length() > 0 && !document.getGastroTableNo().equals("-1")) {
            receipt.add(this.receiptFormatter.title("Stolik nr " + document.getGastroTableNo(), false, true));
         }

         receipt.add(this.receiptFormatter.title(document.getUserName() != null && document.getUserName().length() > 0 ? document.getUserName() : "", false, true));
         boolean cancelled;
         // A deleted document sets cancelled, which makes every item row below show "anul."
         // instead of a quantity.
         if (document.isDeleted()) {
            receipt.add(this.receiptFormatter.title("Anulowano", false, true));
            cancelled = true;
         } else {
            cancelled = false;
         }

         // The pending-send and changed notes are skipped for deleted documents. The
         // connection-break note is printed whenever isError is true.
         if (document.isPendingSend() && !document.isDeleted()) {
            receipt.add(this.receiptFormatter.title("Zaktualizowano nr stolika", false, true));
         }

         if (document.isChanged() && !document.isDeleted()) {
            receipt.add(this.receiptFormatter.title("Nastąpiły zmiany", false, true));
         }

         if (document.isError()) {
            receipt.add(this.receiptFormatter.title("Przerwa w łączności", false, true));
         }

         receipt.add(this.receiptFormatter.emptyLine());
         receipt.add(this.receiptFormatter.line("------------------------------------------"));
         receipt.add(this.receiptFormatter.line("  PRODUKT                      |  ILOŚĆ   "));
         receipt.add(this.receiptFormatter.line("------------------------------------------"));
         // Items are sorted first, because each course separator below compares an item's course
         // only with the previous item's.
         document.sortItems();
         int index = 0;
         int previousCourse = 0;
         while (index < document.getItemCount()) {
            boolean completed = false;
            // An item counts as completed when its non-null unique id matches any entry in
            // getCompletedItems.
            for (int i = 0; i < document.getCompletedItems().length; i++) {
               if (document.getItem(index).getUniqueId() != null && document.getItem(index).getUniqueId().equals(document.getCompletedItems()[i].getUniqueId())) {
                  completed = true;
               }
            }

            String[] modifiers = document.getItem(index).getModifiers();
            int course = document.getItem(index).getCourse();
            String name = document.getItem(index).getName();
            // "## " flags modified items that are not completed. Additions and set components then
            // get a leading "-", which goes in front of any "##".
            if (document.getItem(index).isModified() && !completed) {
               name = "## " + name;
            }

            if (document.getItem(index).isAddition()) {
               name = "-" + name;
            } else if (document.getItem(index).isSetComponent()) {
               name = "-" + name;
            }

            String quantity;
            String sign;
            if (document.getItem(index).getQuantity() != null) {
               // This reads as (removed && state "Normal") || cancelled, so a cancelled document
               // marks every item that has a quantity.
               if (document.getItem(index).isRemoved() && "Normal".equals(document.getItem(index).getItemState()) || cancelled) {
                  quantity = "anul.";
                  sign = "";
               } else if (!completed) {
                  // Items with id -6 get a blank quantity column.
                  if (document.getItem(index).getItemId() == -6) {
                     quantity = "";
                     sign = "";
                  } else {
                     Decimal amount = document.getItem(index).getQuantity();
                     // On changed documents the quantity is split into a sign and its absolute
                     // value. For example, -2 prints sign "-" and "2.000", while +2 prints "+" and
                     // "2.000".
                     if (document.isChanged()) {
                        sign = amount.isPositive() ? "+" : "-";
                        if (amount.isNegative()) {
                           amount = amount.abs();
                        }
                     } else {
                        sign = "";
                     }
                     quantity = amount.format("0.000");
                  }
               } else {
                  quantity = "wyk.";
                  sign = "";
               }
            } else {
               quantity = "";
               sign = "";
            }

            // course separator; 999 prints a plain dash line
            if (course != previousCourse && course != 0) {
               if (course == 999) {
                  if (previousCourse != 0) {
                     receipt.add(this.receiptFormatter.line(TextUtils.center("-", this.getCharWidth(), ' ')));
                  }
               } else {
                  receipt.add(this.receiptFormatter.line(TextUtils.center("- " + course + " -", this.getCharWidth(), ' ')));
               }
            }

            String trimmed = name.trim();
            // Names longer than 31 characters are cut to 28 and end with "...", and shorter ones
            // are padded to 31. At width 42 with sign "+", the prefix is 33 characters, so "2.000"
            // is right-aligned in the last 9.
            String label = "" + (trimmed.length() > 31 ? trimmed.substring(0, 28).concat("...") : TextUtils.padRight(trimmed, 31, 31, ' '));
            String prefix = label + " " + sign;
            String row = prefix + TextUtils.padLeft(quantity, this.getCharWidth() - prefix.length(), ' ');
            receipt.add(this.receiptFormatter.line(row));
            String comment = document.getItem(index).getComment();
            if (comment != null && comment.length() > 0) {
               // Comments wrap to width − 4. The first line is indented "  - " and continuation
               // lines "    ". CR/LF characters are removed and each line is padded to the full
               // width.
               String[] commentLines = TextUtils.wrap(comment, this.getCharWidth() - 4);
               String indent = "  - ";
               for (int i = 0; i < commentLines.length; i++) {
                  String text = TextUtils.padRight(indent + commentLines[i].replaceAll("(\\r|\\n)", ""), this.getCharWidth(), this.getCharWidth(), ' ');
                  receipt.add(this.receiptFormatter.line(text));
                  indent = "    ";
               }
            }

            // Modifiers are printed as "  * " lines, but never for set components.
            if (!document.getItem(index).isSetComponent() && modifiers != null) {
               for (int i = 0; i < modifiers.length; i++) {
                  String text = TextUtils.padRight("  * " + modifiers[i].replaceAll("(\\r|\\n)", ""), this.getCharWidth(), this.getCharWidth(), ' ');
                  receipt.add(this.receiptFormatter.line(text));
               }
            }

            index++;
            // The course is remembered even when it is 0, so a later non-zero course after a 0
            // item prints its separator again.
            previousCourse = course;
         }

         receipt.add(this.receiptFormatter.line("------------------------------------------"));
         // The kitchen comment gets a "## " header when the document is flagged. Its text is
         // converted to the printer charset and then wrapped to the full width.
         if (document.getKitchenComment() != null && document.getKitchenComment().length() > 0) {
            if (document.isFlagged()) {
               receipt.add(this.receiptFormatter.title("## Komentarz", false, true));
            } else {
               receipt.add(this.receiptFormatter.title("Komentarz", false, true));
            }

            for (String text : TextUtils.wrap(this.toPrinterCharset(document.getKitchenComment()), this.getCharWidth())) {
               receipt.add(this.receiptFormatter.line(text));
            }
         }

         receipt.add(this.receiptFormatter.emptyLine());
         // Printer errors from printing are wrapped in a DocumentException with a localized
         // message.
         this.printReceiptBody(receipt);
      } catch (PrinterException e) {
         throw new DocumentException(MessageBundle.getInstance().getString("TFiscalPrinterElzabSTX.Blad_podczas_wydruku_potwierdzenia"), e);
      }
   }

   @Override
   public void closeConnection() {
      // Closes the port only if one exists; no initialization state is reset.
      SerialPort port = this.settings;
      if (port != null) {
         port.close();
      }
   }

   @Override
   public CalendarDate getPrinterTime() throws PrinterException {
      // XCR returns the clock in field A as yyMMddHHmmss. Unparsable text becomes a
      // PrinterException.
      Response2 response = this.send("XCR");
      try {
         return DateUtils.parseWithFormat("yyMMddHHmmss", response.getField("A"));
      } catch (Exception e) {
         throw new PrinterException(MessageBundle.getInstance()
               .getString("TFiscalPrinterElzabSTX.Nieprawidlowa_wartosc_parametru_odebranego_z_drukarki"), e);
      }
   }

   @Override
   public int getCharWidth() {
      return this.lineWidth;
   }

   @Override
   public ReceiptFormat readTotals(int flags) throws PrinterException {
      if (this.taxRates.length == 0) {
         this.initialize();
      }

      Decimal[] rates = this.taxRates;
      int rateCount = 0;
      // Unused slots (101) are left out of the rate count, while exempt slots (100) are counted.
      for (Decimal rate : rates) {
         if (rate.compareTo2(Decimals.ofInt(101)) != 0) {
            rateCount++;
         }
      }

      PrinterInfo info = new PrinterInfo(rateCount, "Elzab STX");
      if ((flags & 0x20) > 0) {
         // The RNR A value minus one becomes voidTotal. Unparsable text counts as 0, which gives
         // -1.
         info.voidTotal = TextUtils.parseInt(this.send("RNR").getField("A"), 0) - 1;
         info.hasVoidTotal = true;
      }

      if ((flags & 1) > 0) {
         // Each SQR query selects a counter by A (1, 10 or 3) and reads it from B, defaulting to 0
         // when unparsable.
         info.netTotal = TextUtils.parseInt(this.send("SQR", new CommandArgument("A", "1")).getField("B"), 0);
         info.hasNetTotal = true;
         info.discountTotal = TextUtils.parseInt(this.send("SQR", new CommandArgument("A", "10")).getField("B"), 0);
         info.hasDiscountTotal = true;
         info.countTotal = TextUtils.parseInt(this.send("SQR", new CommandArgument("A", "3")).getField("B"), 0);
         info.hasCountTotal = true;
      }

      if ((flags & 2) > 0) {
         info.copyAllowed = false;
      }

      if ((flags & 4) > 0) {
         // Each STR K record is a letter followed by a gross amount. It is matched to taxRates by
         // index i, while position counts only the reported rates. Exempt slots are reported as
         // rate 0 with exempt set, and unused slots are skipped.
         String[] parts = TextUtils.split(this.send("STR").getField("K"), "\u001e");
         int position = 0;
         for (int i = 0; i < parts.length; i++) {
            String letter = parts[i].substring(0, 1);
            Decimal gross = Decimals.parse(parts[i].substring(1));
            Decimal rate = this.taxRates[i];
            boolean exempt;
            if (rate.compareTo2(Decimals.ofInt(100)) == 0) {
               rate = Decimals.ofInt(0);
               exempt = true;
            } else {
               if (rate.compareTo2(Decimals.ofInt(101)) == 0) {
                  continue;
               }
               exempt = false;
            }

            // Extracts the net from a tax-inclusive gross: net = gross − gross × rate / (100 +
            // rate). For example, gross 123 at rate 23 gives 123 − 23 = 100.
            Decimal net = gross.subtract(gross.multiply(rate).divide(Decimals.HUNDRED.add2(rate), 2));
            info.addFiscalItem(position, rate, exempt, letter.charAt(0), net, gross);
            position++;
         }

         info.hasFiscalItems = true;
      }

      if ((flags & 0x10) > 0) {
         // Of the SAR records in field D, the last one starting with "A" is used. Its body is
         // split on the unit separator and parsed the same way as the fiscal totals.
         String[] sections = TextUtils.split(this.send("SAR", new CommandArgument("C", "2")).getField("D"), "\u001e");
         String section = "";
         for (String candidate : sections) {
            if (candidate.startsWith("A")) {
               section = candidate;
            }
         }

         if (section.length() > 0) {
            String[] parts = TextUtils.split(section.substring(1), "\u001f");
            int position = 0;
            for (int i = 0; i < parts.length; i++) {
               String letter = parts[i].substring(0, 1);
               Decimal gross = Decimals.parse(parts[i].substring(1));
               Decimal rate = this.taxRates[i];
               boolean exempt;
               if (rate.compareTo2(Decimals.ofInt(100)) == 0) {
                  rate = Decimals.ofInt(0);
                  exempt = true;
               } else {
                  if (rate.compareTo2(Decimals.ofInt(101)) == 0) {
                     continue;
                  }
                  exempt = false;
               }

               Decimal net = gross.subtract(gross.multiply(rate).divide(Decimals.HUNDRED.add2(rate), 2));
               info.addNonFiscalItem(position, rate, exempt, letter.charAt(0), net, gross);
               position++;
            }

            info.hasNonFiscalItems = true;
         }
      }

      if ((flags & 8) > 0) {
         Response2 response = this.send("XTR");
         // XTR fields D and E are joined with "/" to form dateTime.
         info.dateTime = response.getField("D") + "/" + response.getField("E");
         info.hasDate = true;
         info.serialNumber = this.send("FNR").getField("B");
         info.hasSerialNumber = true;
         // Bit 3 of status register 6 selects training mode; otherwise the mode is fiscal.
         info.mode = this.isStatusBitSet(6, 3) ? ReceiptMode.TRAINING : ReceiptMode.FISCAL;
         info.hasMode = true;
         info.surchargeTotal = 0;
         info.fiscalOnly = false;
      }

      return info;
   }

   @Override
   public void setPrinterTime(CalendarDate time) {
      // Uses the same yyMMddHHmmss format that getPrinterTime parses.
      this.send("XCW", new CommandArgument("A", time.format2("yyMMddHHmmss")));
   }

   /**
    * When a receipt is tracked, this refuses to cancel if it is the last one the printer counted.
    * Otherwise it cancels the open receipt on the printer and stops tracking it.
    */
   public void cancelReceipt() throws PrinterException {
      if (this.clockSource != null) {
         ReceiptFormat totals = this.readTotals(1);
         // The tracked receipt number is compared with the count from readTotals(1) minus one.
         // When they are equal, the receipt was already completed, and it must be saved rather
         // than cancelled.
         if (((ElzabStxPrinter.ReceiptRef) this.clockSource).receiptNumber == totals.getLineCount() - 1) {
            this.trace("", MessageBundle.getInstance()
                  .getString("TFiscalPrinterElzabSTX.###_proba_anulacji_na_drukarce_paragonu_wczesniej_wydrukowanego"), 0);
            throw new PrinterException(MessageBundle.getInstance()
                  .getString("TFiscalPrinterElzabSTX.Tego_paragonu_nie_mozna_juz_anulowac._Zostal_juz_poprawnie_wydrukowany_na_drukarce._Ten_paragon_nalezy_ZAPISAC."),
                  this.createError(ErrorType.TRANSACTION_ERROR, 0));
         }
      }

      // LCL is sent with error checking off, so cancelling when no receipt is open does not throw.
      this.sendAndParse(false, "LCL", new CommandArgument("R", new CommandArgument("B")));
      this.clockSource = null;
   }

   /**
    * Converts UTF-8 text to the printer encoding and replaces every character the printer cannot
    * print with "_". For LATINII, printable ASCII, CR, LF and the listed extra codes are kept;
    * other encodings keep 0x20–0xFF.
    */
   protected String toPrinterCharset(String text) {
      return TextUtils.convert(text, TextUtils.Charset.UTF8, this.encoding)
            .replaceAll(this.encoding == TextUtils.Charset.LATINII
            ? "[^\\x20-\\x7E^\\xA4^\\x8F^\\xA8^\\x9D^\\xE3^\\xE0^\\x97^\\xBD^\\x8D^\\xA5^\\x86^\\xA9^\\x88^\\xE4^\\xA2^\\x98^\\xBE^\\xAB^\\x0A^\\x0D]"
            : "[^\\x20-\\xFF^\\x0A^\\x0D]", "_");
   }

   /**
    * Runs once per successful start. Tax rates must load; a failed clock sync is only logged. Six
    * header lines are written, then the model string sets the model, type, width and formatter.
    */
   public void initialize() throws PrinterException {
      if (this.initialized) {
         return;
      }

      this.initialized = true;
      try {
         this.loadTaxRates();
      } catch (PrinterException e) {
         // Clearing the flag lets the next ensureConnected or readTotals call retry the whole
         // initialization.
         this.initialized = false;
         throw e;
      }

      try {
         this.syncClock(false);
      } catch (PrinterException e) {
         logger.log(Level.WARNING, e.getMessage(), e);
      }

      this.sendAndParse(false, "YFW", new CommandArgument("A", "1"), new CommandArgument("B", this.toPrinterCharset(this.addLines[0])), new CommandArgument("E", "1"));
      this.sendAndParse(false, "YFW", new CommandArgument("A", "2"), new CommandArgument("B", this.toPrinterCharset(this.addLines[1])), new CommandArgument("E", "1"));
      this.sendAndParse(false, "YFW", new CommandArgument("A", "3"), new CommandArgument("B", this.toPrinterCharset(this.addLines[2])), new CommandArgument("E", "1"));
      this.sendAndParse(false, "YFW", new CommandArgument("A", "4"), new CommandArgument("B", this.toPrinterCharset(this.addLines[3])), new CommandArgument("E", "1"));
      this.sendAndParse(false, "YFW", new CommandArgument("A", "5"), new CommandArgument("B", this.toPrinterCharset(this.addLines[4])), new CommandArgument("E", "1"));
      this.sendAndParse(false, "YFW", new CommandArgument("A", "6"), new CommandArgument("B", this.toPrinterCharset(this.addLines[5])), new CommandArgument("E", "1"));
      Response2 response = this.send("XTR");
      PrinterModel model;
      // The model string from XTR field B is matched case-insensitively, and the first match wins.
      // "MERA+" must be tested before "MERA", because "MERA" is contained in both.
      if (response.getField("B").toUpperCase().contains("D10")) {
         model = PrinterModel.D10;
      } else if (response.getField("B").toUpperCase().contains("ZETA")) {
         model = PrinterModel.ZETA;
      } else if (response.getField("B").toUpperCase().contains("SIGMA")) {
         model = PrinterModel.SIGMA;
      } else if (response.getField("B").toUpperCase().contains("MERA+")) {
         model = PrinterModel.MERA_PLUS;
      } else if (response.getField("B").toUpperCase().contains("MERA")) {
         model = PrinterModel.MERA;
      } else if (response.getField("B").toUpperCase().contains("T10")) {
         model = PrinterModel.T10;
      } else if (response.getField("B").toUpperCase().contains("CUBE")) {
         model = PrinterModel.CUBE;
      } else {
         model = PrinterModel.OTHER;
      }

      this.printerModel = model;
      this.printerType = response.getField("B").toUpperCase().contains("ONLINE") ? PrinterType.ONLINE : PrinterType.BASIC;
      this.lineWidth = model == PrinterModel.SIGMA ? 48 : 42;
      if (model == PrinterModel.CUBE) {
         // A CUBE port keeps a 15000 ms base timeout, which sendTimed then restores after each
         // timed command.
         this.settings.setTimeout(15000);
      }

      // The formatter was built with the default width, so it must be updated after detection.
      this.receiptFormatter.setWidth(this.lineWidth);
      this.receiptFormatter.setModel(this.printerModel);
      this.receiptFormatter.setType(this.printerType);
   }

   public boolean isFiscalDayOpen() {
      // The day counts as open when bit 8 or bit 10 of status register 4 is set.
      return this.isStatusBitSet(4, 8)?true:this.isStatusBitSet(4, 10);
   }

   /**
    * Does nothing while the port is active. Otherwise it opens the port, sets a 5000 ms timeout,
    * cancels any untracked open receipt, and initializes if needed.
    */
   protected void ensureConnected() throws PrinterException {
      if (this.settings.isActive()) {
         return;
      }

      try {
         // A port name containing ":" is passed to writeString instead of being opened as a serial
         // device at 9600 baud, 8 data bits, even parity and 1 stop bit.
         if (this.port.contains(":")) {
            this.settings.writeString(this.port);
         } else {
            this.settings.open(this.port, SerialPort.BaudRate.BR__9600, SerialPort.DataBits.DATABITS_8, SerialPort.StopBits.STOPBITS_1,
                  SerialPort.Parity.PARITY_EVEN);
         }

         this.settings.setTimeout(5000);
      } catch (SerialPortException e) {
         throw new PrinterException(MessageBundle.getInstance().getString("TFiscalPrinterElzabSTX.Blad_otwarcia_portu_komunikacyjnego"),
               this.createError(ErrorType.OPERATION_NOT_POSSIBLE, 0));
      }

      // An open day with no tracked receipt is cleared by cancelling on the printer before any
      // other command runs.
      if (this.clockSource == null && this.isFiscalDayOpen()) {
         this.cancelReceipt();
      }

      if (!this.initialized) {
         this.initialize();
      }
   }

   protected void loadTaxRates() throws PrinterException {
      // Each FTR record in field A is one character followed by a value, for example "A23" → 23.
      // The array is replaced with one entry per record.
      String[] parts = TextUtils.split(this.send("FTR").getField("A"), "\u001e");
      this.taxRates = new Decimal[parts.length];

      for (int i = 0; i < parts.length; ++i) {
         String value = parts[i].substring(1);
         // "=" marks an exempt rate (stored as 100), "?" an unused one (stored as 101)
         if (value.equals("=")) {
            value = "100";
         } else if (value.equals("?")) {
            value = "101";
         }

         this.taxRates[i] = Decimals.parse(value);
      }
   }

   @SuppressWarnings("unchecked")
   private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
      throw (T) thrown;
   }

   /**
    * Records the receipt number that cancelReceipt compares against the printer's counter. The
    * outer class reads the private field directly.
    */
   protected class ReceiptRef implements ReceiptTrailerMarker {
      private int receiptNumber;
   }
}
