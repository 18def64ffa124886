/*
 * Drives a fiscal thermal printer over a serial or TCP port and prints kitchen order tickets on
 * it. openPort opens the link and, when at least ten minutes have passed, calls initialize, which
 * sends a run of configuration frames. Status responses are parsed by loadParameters into the
 * shared parameters object, and readStatus copies those values into a PrinterInfo chosen by bit
 * flags. readWithRetry falls back on waitPrinterReady, which polls the status byte until the
 * device reports ready. Every outgoing frame is built through appendChecksum, and every logged
 * line passes through maskSecrets before reaching the base logger.
 */
package fiscal.printer;

import android.os.Looper;

import app.document.Document;
import app.document.DocumentException;
import app.pos.core.fiscal.item.FiscalItem;
import app.logging.Logger;
import app.decimal.Decimal;
import app.decimal.Decimals;
import app.prefs.Preferences;
import app.serial.SerialPort;
import app.serial.SerialPortException;
import app.util.TextUtils;

import java.util.logging.Level;

public class PosnetThermalPrinter
  extends BaseFiscalPrinter
  implements FiscalPrinter
{
  /**
   * Forced back to false by the constructor when the configured QR code text is empty, so it is
   * only true alongside a non-empty qrCode.
   */
  boolean printQr = false;
  boolean initialized = false;
  private int currentLine = 0;
  private int currentColumn = 0;
  /**
   * Four line slots, matching lineCount; initialize fills each one with a run of spaces on its
   * first successful pass.
   */
  private String[] lineBuffer = new String[4];
  private boolean[] lineChanged = new boolean[4];
  private final int lineCount = 4;
  private final int lineWidth = 21;
  private FiscalItem lastItem = null;
  private int itemCounter = 1;
  private String lastText = "";
  private boolean receiptOpen = false;
  private int lineCounter = 0;
  private int pageNumber = 1;
  /**
   * Both flags are read once from preferences in the constructor and never change afterwards;
   * dailyReportControl decides whether initialize sends one of its configuration frames.
   */
  private final boolean useFsThread;
  private final boolean dailyReportControl;
  protected String qrCode;

  /**
   * Reads the behaviour flags from the general preferences. The K17 and FS-thread flags default to
   * true, and the report-control and QR flags default to false.
   */
  PosnetThermalPrinter(Preferences preferences, Preferences printerPreferences, Logger logger, SerialPort serialPort)
  {
    super(preferences, printerPreferences, logger, serialPort);
    this.fiscalOnLineByPrinterK17 = preferences.getBoolean("FiscalOnLineByPrinterK17", true);
    this.useFsThread = preferences.getBoolean("UseFsThread", true);
    this.dailyReportControl = preferences.getBoolean("DailyReportControl", false);
    this.printQr = preferences.getBoolean("PrintQR", false);
    this.qrCode = preferences.getString("QRCode", "");
    if ((this.printQr) && (this.qrCode.isEmpty())) {
      this.printQr = false;
    }
  }
  
  /**
   * Masks four characters of a logged frame. The text must be longer than 6 characters, start with
   * ESC (27) and end with ESC followed by a backslash (27, 92). When those conditions hold and the
   * four characters just before the trailing ESC and backslash are not all hex digits, they are
   * replaced with "xxxx". Example: a 10-character text of ESC, "abc", "PQRS", ESC, backslash has
   * substring(4, 8) = "PQRS", which becomes "xxxx"; "12AF" in that spot would be left as is.
   * Shorter or differently framed text is returned unchanged.
   */
  private String maskSecrets(String text)
  {
    int length = text.length();
    if ((length > 6) && (text.charAt(0) == 27) && (text.charAt(length - 1) == 92) && (text.charAt(length - 2) == 27) && (!TextUtils.consistsOf(text.substring(length - 6, length - 2), TextUtils.HEX_DIGITS))) {
      text = new StringBuffer(text).replace(length - 6, length - 2, "xxxx").toString();
    }
    return text;
  }
  
  /**
   * Fills parameters from three request/response exchanges. The first exchange gives counters, VAT
   * rates, fiscal totals, cash and the serial number; the second gives the non-fiscal totals; the
   * third gives the count and discount totals. A NumberFormatException in the first two exchanges
   * becomes a PrinterException. Any failure in the third exchange only sets both of its values to
   * -1, which readStatus treats as "not available".
   */
  @Override
  protected void loadParameters()
    throws PrinterException
  {
    String response;
    try
    {
      parameters.clear();
      String request = appendChecksum("");
      send(request);
      // readWithRetry sends its own argument before each receive attempt and tries up to three
      // times, so a transient read failure here does not abort the load.
      response = readWithRetry("");
      String statusToken = TextUtils.getToken(response, 0, ";/");
      parameters.statusFlags = Integer.valueOf(statusToken.replace("", ""));
      parameters.fiscalMode = Integer.valueOf(TextUtils.getToken(response, 1, ";/"));
      parameters.transactionState = Integer.valueOf(TextUtils.getToken(response, 2, ";/"));
      parameters.lastErrorCode = Integer.valueOf(TextUtils.getToken(response, 3, ";/"));
      parameters.surchargeTotal = Integer.valueOf(TextUtils.getToken(response, 4, ";/"));
      parameters.ramResetCount = Integer.valueOf(TextUtils.getToken(response, 6, ";/"));
      parameters.vatChangeCount = Integer.valueOf(TextUtils.getToken(response, 7, ";/"));
      parameters.dailyReportCount = Integer.valueOf(TextUtils.getToken(response, 8, ";/"));
      // VAT rates are counted with "/" as the only separator, so these indexes do not line up with
      // the ";/" tokens above. Tokens 1..7 land in slots 0..6; for example i = 3 fills
      // vatRates[2].
      for (int i = 1; i <= 7; i++) {
        parameters.vatRates[(i - 1)] = Decimals.parse(TextUtils.getToken(response, i, "/"));
      }
      parameters.netTotal = Integer.valueOf(TextUtils.getToken(response, 16, ";/"));
      // The gross fiscal totals use the same "/"-only numbering. Tokens 9..15 map to slots 0..6,
      // keeping each total at the same index as its VAT rate.
      for (int i = 9; i <= 15; i++) {
        parameters.fiscalTotals[(i - 9)] = Decimals.parse(TextUtils.getToken(response, i, "/"));
      }
      // Cash and serial number are located from the end of the response, at positions tokenCount -
      // 2 and tokenCount - 1. They are therefore found even if the number of fields before them
      // varies.
      int tokenCount = TextUtils.countTokens(response, ";/");
      parameters.cashAmount = Decimals.parse(TextUtils.getToken(response, tokenCount - 2, ";/"));
      String serialToken = TextUtils.getToken(response, tokenCount - 1, ";/");
      // Drops the last four characters of the final token, so that token must be at least four
      // characters long.
      parameters.serialNumber = serialToken.substring(0, serialToken.length() - 4);
      request = appendChecksum("");
      send(request);
      response = readWithRetry("");
      // The second response is read with the same "/" numbering as the fiscal totals, so
      // non-fiscal slot k again pairs with vatRates[k].
      for (int i = 9; i <= 15; i++) {
        parameters.nonFiscalTotals[(i - 9)] = Decimals.parse(TextUtils.getToken(response, i, "/"));
      }
      request = appendChecksum("");
      send(request);
      response = readWithRetry("");
    }
    catch (NumberFormatException e)
    {
      throw new PrinterException(e.getMessage(), e);
    }
    try
    {
      // The layout of the third response decides where the counts are read. With exactly 7 "/"
      // tokens, countTotal is token 2 and discountTotal is token 0 after its first five
      // characters. Otherwise countTotal is token 1, and discountTotal is countTotal plus that
      // same suffix. Example: token 1 = "12" and a token-0 suffix of "3" give countTotal 12 and
      // discountTotal 15.
      if (TextUtils.countTokens(response, "/") == 7)
      {
        parameters.countTotal = Integer.valueOf(TextUtils.getToken(response, 2, ";/\r"));
        // When token 0 is missing, the "" default makes substring(5) throw. That lands in the
        // catch below, which sets both values to -1.
        parameters.discountTotal = Integer.valueOf(TextUtils.getTokenOrDefault(response, 0, ";/\r", "").substring(5));
      }
      else
      {
        parameters.countTotal = Integer.valueOf(TextUtils.getToken(response, 1, ";/\r"));
        parameters.discountTotal = parameters.countTotal + Integer.valueOf(TextUtils.getTokenOrDefault(response, 0, ";/\r", "").substring(5)).intValue();
      }
    }
    catch (Exception e)
    {
      parameters.countTotal = -1;
      parameters.discountTotal = -1;
    }
  }
  
  /**
   * Loop: each attempt sends the request and then waits for a reply. On a PrinterException,
   * attempts 1 and 2 call waitPrinterReady (which may itself throw) and loop again. The third
   * failure is rethrown, so the request is sent at most three times.
   */
  @Override
  protected String readWithRetry(String request)
    throws PrinterException
  {
    for (int attempts = 1;; attempts++)
    {
      send(request);
      try
      {
        return receive();
      }
      catch (PrinterException e)
      {
        if (attempts >= 3) {
          throw e;
        }
        waitPrinterReady();
      }
    }
  }
  
  /**
   * Prints a kitchen order ticket for a document between beginPrint and endPrint. The layout is 38
   * characters wide: a 3-character position column, "|", a 27-character name column, "|", and the
   * amount right-aligned to column 38. Any PrinterException is rethrown as a DocumentException, so
   * callers only see the document-level error.
   */
  @Override
  public void visit(Document document)
    throws DocumentException
  {
    try
    {
      beginPrint(200, 1);
      // A non-empty table number selects the "kitchen order" heading instead of the plain "order"
      // heading. It also enables the document-name line and the order and table lines further
      // down.
      if (document.getGastroTableNo().length() > 0) {
        printFormatted(200, 0, "ZAMÓWIENIE KUCHENNE", true, false, 0, true, 0);
      } else {
        printFormatted(200, 0, "ZAMÓWIENIE", true, false, 0, true, 0);
      }
      printEmptyLine(200);
      
      // A POS id of -1 means there is no POS. The POS number then prints blank, and the
      // order-number line below becomes empty.
      boolean noPos = document.getKasaId() == -1;
      String line;
      if (noPos) {
        line = "";
      } else {
        line = "" + document.getPosNo();
      }
      // Labels plus padded values add up to the 38-character width: "Kasa: " (6) + 32, "Dokument:
      // " (10) + 28, "Czas: " (6) + 32 and "Numer pagera: " (14) + 24. Each value ends up
      // right-aligned.
      line = "Kasa: " + TextUtils.padLeft(line, 32, ' ');
      printFormatted(200, 0, line, false, false, 0, false, 0);
      if (document.getGastroTableNo().length() > 0) {
        printFormatted(200, 0, "Dokument: " + TextUtils.padLeft(document.getDocName(), 28, ' '), false, false, 0, false, 0);
      }
      line = "Czas: " + TextUtils.padLeft(document.getCreation().format(""), 32, ' ');
      printFormatted(200, 0, line, false, false, 0, false, 0);
      if ((document.getExtraInfo() != null) && (document.getExtraInfo().length() > 0)) {
        printFormatted(200, 0, "Numer pagera: " + TextUtils.padLeft(document.getExtraInfo(), 24, ' '), false, false, 0, false, 0);
      }
      printEmptyLine(200);
      if (document.getGastroTableNo().length() > 0)
      {
        printFormatted(200, 0, !noPos ? "Zlecenie nr " + document.getOrderNo() : "", true, false, 0, true, 0);
        line = (document.getGastroTableNo() != null) && (document.getGastroTableNo().length() > 0) ? "Stolik nr " + document.getGastroTableNo() : "";
        printFormatted(200, 0, line, false, false, 0, true, 0);
      }
      printFormatted(200, 0, (document.getUserName() != null) && (document.getUserName().length() > 0) ? document.getUserName() : "", false, false, 0, true, 0);
      // Once set, deleted overrides every item's amount with "anul." in the loop below.
      boolean deleted = false;
      if (document.isDeleted())
      {
        printFormatted(200, 0, "Anulowano", false, false, 1, true, 0);
        deleted = true;
      }
      // The "changes occurred" notice is skipped for deleted documents, so the cancellation notice
      // takes precedence.
      if ((document.isChanged()) && (!document.isDeleted())) {
        printFormatted(200, 0, "Nastąpiły zmiany", false, false, 1, true, 0);
      }
      if (document.isError()) {
        printFormatted(200, 0, "", false, false, 1, true, 0);
      }
      printEmptyLine(200);
      
      line = TextUtils.padRight("", 38, 38, '-');
      printText(200, 0, line);
      
      line = "LP | PRODUKT                   | " + convertText("");
      printText(200, 0, line);
      
      line = TextUtils.padRight("", 38, 38, '-');
      printText(200, 0, line);
      
      // Items are sorted before the loop, so the printed rows follow the document's sort order
      // rather than insertion order.
      document.sortItems();
      for (int i = 0; i < document.getItemCount(); i++)
      {
        // An item counts as done when its non-null key equals the key of any entry in
        // getDoneItems(). Items with a null key are never done.
        boolean done = false;
        for (int j = 0; j < document.getDoneItems().length; j++) {
          if ((document.getItem(i).getKey() != null) && (document.getItem(i).getKey().equals(document.getDoneItems()[j].getKey()))) {
            done = true;
          }
        }
        String[] modifiers = document.getItem(i).getModifiers();
        String position;
        // Position 999 is printed as a blank position column.
        if (document.getItem(i).getPosition() == 999) {
          position = "";
        } else {
          position = Integer.toString(document.getItem(i).getPosition());
        }
        String name = convertText(document.getItem(i).getName());
        // Items added but not yet done are flagged with a "## " prefix. Components and sub-items
        // both get a single leading "-".
        if ((document.getItem(i).isAdded()) && (!done)) {
          name = "## " + name;
        }
        if (document.getItem(i).isComponent()) {
          name = "-" + name;
        } else if (document.getItem(i).isSubItem()) {
          name = "-" + name;
        }
        Decimal quantity = document.getItem(i).getQuantity();
        
        String sign;
        String amount;
        // The amount and sign are chosen in this order: cancelled normal items or a deleted
        // document give "anul."; done items give blank; item id -6 gives blank; non-weighed items
        // give the quantity; weighed items give "wazone". A null quantity always prints blank.
        if (quantity != null)
        {
          if (((document.getItem(i).isCancelled()) && ("Normal".equals(document.getItem(i).getType()))) || (deleted))
          {
            amount = "anul.";
            sign = "";
          }
          else if (done)
          {
            amount = "";
            sign = "";
          }
          else if (document.getItem(i).getItemId() == -6)
          {
            sign = "";
            amount = "";
          }
          else if (!document.getItem(i).isWeighed())
          {
            Decimal change = document.getItem(i).getQuantity();
            // On a changed document the quantity is treated as a delta. A changed item prints a
            // sign and the magnitude, so a quantity of -2 gives "-" and "2.000". An item whose
            // quantity is unchanged prints nothing. On an unchanged document, 1.5 simply prints as
            // "1.500".
            if (document.isChanged())
            {
              if (!document.getItem(i).isQuantityUnchanged())
              {
                sign = change.isPositive() ? "+" : "-";
                if (change.isNegative()) {
                  change = change.negate();
                }
              }
              else
              {
                change = null;
                sign = "";
              }
            }
            else
            {
              sign = "";
            }
            amount = change == null ? "" : change.format("0.000");
          }
          else
          {
            amount = "wazone";
            sign = "";
          }
        }
        else
        {
          sign = "";
          amount = "";
        }
        String trimmedName = name.trim();
        String[] nameLines;
        // Names longer than 27 characters are wrapped into 27-character pieces; shorter names
        // become one row padded to 27.
        if (trimmedName.length() > 27)
        {
          nameLines = TextUtils.wrap(trimmedName, 27);
        }
        else
        {
          nameLines = new String[1];
          nameLines[0] = TextUtils.padRight(trimmedName, 27, 27, ' ');
        }
        for (int j = 0; j < nameLines.length; j++)
        {
          String row = "";
          // Only the first wrapped row carries the position and the amount; continuation rows get
          // a blank 3-character position column.
          row = ""+(j == 0 ? TextUtils.padRight(position, 3, 3, ' ') : TextUtils.padRight("", 3, 3, ' '));
          row = row + "|";
          row = row + TextUtils.padRight(nameLines[j], 27, 27, ' ');
          row = row + "|";
          if (j == 0)
          {
            row = row + sign;
            
            // The row is 3 + 1 + 27 + 1 = 32 characters plus the sign. The amount is padded to
            // fill the rest of the 38 columns; with sign "+" the row is 33 long, so the amount is
            // padded to 5, which "2.000" fills exactly.
            row = row + TextUtils.padLeft(amount, 38 - row.length(), ' ');
          }
          // Negative changes and cancellations are printed through printFormatted with its fifth
          // argument true; all other rows go through plain printText.
          if (("-".equals(sign)) || ("anul.".equals(amount))) {
            printFormatted(200, 0, row, false, true, 0, false, 0);
          } else {
            printText(200, 0, row);
          }
        }
        String comment = document.getItem(i).getComment();
        if ((comment != null) && (comment.length() > 0))
        {
          // Comments are wrapped at 20 characters. Each line gets an 8-character prefix ("  - "
          // marker on the first line, spaces after), so 8 + 20 fills the 28-character padding
          // before the trailing column is appended.
          String[] commentLines = TextUtils.wrap(comment, 20);
          
          String prefix = "   |  - ";
          for (int k = 0; k < commentLines.length; k++)
          {
            String commentLine = convertText(commentLines[k].replaceAll("", ""));
            commentLine = TextUtils.padRight(prefix + commentLine, 28, 28, ' ');
            commentLine = commentLine + "|        ";
            printText(200, 0, commentLine);
            prefix = "   |    ";
          }
        }
        // Modifiers are listed only under items that are not sub-items, one per line with a "*"
        // marker. They use the same 28-character padding as comment lines.
        if ((!document.getItem(i).isSubItem()) && (modifiers != null)) {
          for (int j = 0; j < modifiers.length; j++)
          {
            String modifierLine = "   |  * " + convertText(modifiers[j].replaceAll("", ""));
            
            modifierLine = TextUtils.padRight(modifierLine, 28, 28, ' ');
            modifierLine = modifierLine + "|        ";
            printText(200, 0, modifierLine);
          }
        }
      }
      line = TextUtils.padRight("", 38, 38, '-');
      printText(200, 0, line);
      
      String kitchenComment = document.getKitchenComment();
      
      String orderNo = document.getOrderNo();
      if ((kitchenComment != null) && (kitchenComment.length() > 0))
      {
        printFormatted(200, 0, "", false, false, 0, false, 0);
        
        // The kitchen comment is wrapped to the full 38-character width, after a blank formatted
        // line.
        String[] commentLines = TextUtils.wrap(convertText(kitchenComment), 38);
        for (int i = 0; i < commentLines.length; i++) {
          printText(200, 0, commentLines[i]);
        }
      }
      printEmptyLine(200);
      // The order number is printed in large digits only when it has at most 3 characters, does
      // not consist of letters, and parses to a value above 0. For example "12" prints as big
      // digits for 12. The second argument to toBigDigits is 3 when large digits are supported,
      // otherwise -1.
      if ((orderNo != null) && (orderNo.length() <= 3) && (!TextUtils.consistsOf(orderNo, TextUtils.LETTERS)))
      {
        int number = TextUtils.parseInt(orderNo, 0);
        if (number > 0)
        {
          String[] digitLines = TextUtils.toBigDigits(number, largeDigitsSupported ? 3 : -1, 5);
          for (int i = 0; i < digitLines.length; i++) {
            printFormatted(200, 0, digitLines[i], true, false, 0, true, 0);
          }
        }
      }
      printEmptyLine(200);
      
      endPrint(200);
    }
    catch (PrinterException e)
    {
      throw new DocumentException("Błąd podczas wydruku zamówienia kuchennego", e);
    }
  }
  
  /**
   * Routes every log message through maskSecrets before handing it to the base class.
   */
  @Override
  protected void logLine(String tag, String message, int level)
  {
    super.logLine(tag, maskSecrets(message), level);
  }
  
  /**
   * The empty body with no super call means any finalize logic in the base class does not run for
   * this printer.
   */
  @Override
  protected void finalize() {}
  
  /**
   * Calls loadParameters on every call, so the values always come from a fresh device read. Each
   * flag bit adds one group to the result: 0x1 counters, 0x20 void total, 0x2 cash, 0x4 fiscal
   * per-rate totals, 0x10 non-fiscal per-rate totals, and 0x8 serial number, description and
   * receipt mode. Each group also sets its has* marker.
   */
  @Override
  public FiscalPrinter.ReceiptFormat readStatus(int flags)
    throws PrinterException
  {
    Decimals.ofInt(0);
    Decimals.ofInt(0);
    Decimals.ofInt(0);
    
    loadParameters();
    // A VAT slot holding 101 is treated as unused, and every other slot counts as active. Rates
    // 23, 8, 5, 0, 100, 101, 101 give 5 active rates.
    int activeRates = 0;
    for (Decimal vatRate : parameters.vatRates)
    {
      if (vatRate.compareTo(Decimals.ofInt(101)) != 0) {
        activeRates++;
      }
    }
    BasePrinter.PrinterInfo info = new BasePrinter.PrinterInfo(activeRates, "Posnet Thermal 1.02");
    if ((flags & 0x1) > 0)
    {
      info.netTotal = parameters.netTotal;
      info.hasNetTotal = true;
      // The -1 sentinel from loadParameters leaves hasCountTotal and hasDiscountTotal false rather
      // than reporting -1.
      if (parameters.countTotal != -1)
      {
        info.countTotal = parameters.countTotal;
        info.hasCountTotal = true;
      }
      if (parameters.discountTotal != -1)
      {
        info.discountTotal = parameters.discountTotal;
        info.hasDiscountTotal = true;
      }
    }
    if ((flags & 0x20) > 0) {
      try
      {
        // The void total needs an extra exchange and is read as token 6 split on carriage returns.
        // Any failure is only logged, so hasVoidTotal stays false and the rest of the status is
        // still returned.
        String response = readWithRetry("");
        info.voidTotal = Integer.valueOf(TextUtils.getToken(response, 6, "\r"));
        info.hasVoidTotal = true;
      }
      catch (Exception e)
      {
        logLine("", e.getMessage(), 0);
      }
    }
    if ((flags & 0x2) > 0)
    {
      info.cashAmount = Decimals.copyOf(parameters.cashAmount);
      info.hasCashAmount = true;
    }
    if ((flags & 0x4) > 0)
    {
      // index counts only active slots, so entries are packed without gaps, while the letter
      // follows the raw slot k as 'A' + k. If slot 1 holds 101, slot 2 is added at index 1 with
      // letter 'C'.
      int index = 0;
      for (int k = 0; k < parameters.vatRates.length; k++) {
        if (parameters.vatRates[k].compareTo(Decimals.ofInt(101)) != 0)
        {
          boolean exempt;
          Decimal rate;
          // A stored rate of 100 marks a tax-exempt slot. It is reported as rate 0 with the exempt
          // flag set.
          if (parameters.vatRates[k].compareTo(Decimals.ofInt(100)) == 0)
          {
            rate = Decimals.ofInt(0);
            exempt = true;
          }
          else
          {
            rate = Decimals.copyOf(parameters.vatRates[k]);
            exempt = false;
          }
          // The net amount is gross / (1 + rate/100), with rate/100 computed to 4 decimals and the
          // result to 2. Rate 23 and gross 123.00 give a factor of 1.2300 and a net of 100.00; an
          // exempt slot has factor 1, so net equals gross.
          Decimal factor = rate.divide(Decimals.HUNDRED, 4).add2(Decimals.ofInt(1));
          info.addFiscalItem(index, rate, exempt, (char)(65 + k), parameters.fiscalTotals[k].divide(factor, 2), parameters.fiscalTotals[k]);
          
          index++;
        }
      }
      info.hasFiscalRates = true;
    }
    if ((flags & 0x10) > 0)
    {
      int index = 0;
      for (int k = 0; k < parameters.vatRates.length; k++) {
        if (parameters.vatRates[k].compareTo(Decimals.ofInt(101)) != 0)
        {
          boolean exempt;
          Decimal rate;
          if (parameters.vatRates[k].compareTo(Decimals.ofInt(100)) == 0)
          {
            rate = Decimals.ofInt(0);
            exempt = true;
          }
          else
          {
            rate = Decimals.copyOf(parameters.vatRates[k]);
            exempt = false;
          }
          Decimal factor = rate.divide(Decimals.HUNDRED, 4).add2(Decimals.ofInt(1));
          // Same net-from-gross computation and slot packing as the fiscal block, applied to the
          // non-fiscal totals.
          info.addNonFiscalItem(index, rate, exempt, (char)(65 + k), parameters.nonFiscalTotals[k].divide(factor, 2), parameters.nonFiscalTotals[k]);
          
          index++;
        }
      }
      info.hasNonFiscalRates = true;
    }
    if ((flags & 0x8) > 0)
    {
      info.surchargeTotal = parameters.surchargeTotal;
      info.serialNumber = parameters.serialNumber;
      info.description = "";
      // Only fiscal mode 1 is reported as FISCAL; any other value is reported as TRAINING.
      info.receiptMode = (parameters.fiscalMode == 1 ? FiscalPrinter.ReceiptMode.FISCAL : FiscalPrinter.ReceiptMode.TRAINING);
      info.hasSurchargeTotal = true;
      info.hasSerialNumber = true;
      info.hasDescription = true;
      info.hasReceiptMode = true;
    }
    return info;
  }
  
  @Override
  protected String appendChecksum(String frame)
  {
    byte[] bytes = TextUtils.toBytes(frame);
    
    // 16-bit checksum over the frame bytes from the third one on
    int checksum = 255;
    // Starting value: 255 shifted left by 8 and ORed with 0xFF gives 0xFFFF.
    checksum <<= 8;
    checksum |= 0xFF;
    for (int j = 2; j < bytes.length; j++) {
      // Shift precedence here: % binds tighter than <<, so each byte is shifted by (170 + j - 2) %
      // 9. Since 170 % 9 = 8, the shifts for j = 2, 3, 4, … run 8, 0, 1, …, 7 and then repeat. The
      // largest shifted byte is 255 << 8 = 0xFF00, so every term stays within 16 bits.
      checksum ^= (bytes[j] & 0xFF) << (170 + (j - 2)) % 9;
    }
    checksum &= 0xFFFF;
    
    return String.format("", new Object[] { frame, Integer.valueOf(checksum) });
  }
  
  /**
   * Opens the port and then polls the status byte until it shows ready with no error and no paper
   * or battery flag. It returns true if the user was shown a message along the way. Any
   * SerialPortException becomes an I/O PrinterException.
   */
  @Override
  protected boolean waitPrinterReady()
    throws PrinterException
  {
    openPort();
    long start = System.currentTimeMillis();
    boolean prompted = false;
    
    int errorRetries = 0;
    try
    {
      boolean ready;
      boolean paperOrBattery;
      boolean error;
      do
      {
        logLine("", "", 1);
        // DLE requests the status byte; DC1 bytes are skipped
        port.writeByte((byte)16, true);
        byte status;
        do
        {
          status = port.get();
        } while (status == 17);
        // A read count of 0 means no status byte arrived, and this is reported as "printer not
        // responding".
        if (port.getReadCount() == 0)
        {
          logLine("", MessageBundle.getInstance().getString("TFiscalPrinterThermal102.(drukarka_nie_odpowiada)"), 0);
          
          throw new PrinterException(MessageBundle.getInstance().getString("TFiscalPrinterThermal102.Drukarka_nie_odpowiada"), createError(PrinterException.ErrorType.IO_ERROR, 0));
        }
        // Status bits: bit 0 is error, bit 1 is paper or battery, bit 2 is ready. A status of 4
        // (binary 100) ends the loop on the first pass.
        error = (status & 0x1) != 0;
        paperOrBattery = (status & 0x2) != 0;
        ready = (status & 0x4) != 0;
        
        logLine("", String.format("", new Object[] { Integer.toString(status, 2), Boolean.valueOf(ready), Boolean.valueOf(paperOrBattery), Boolean.valueOf(error) }), 0);
        // Error status is re-polled every 300 ms. The 11th consecutive error read pushes
        // errorRetries to 11, which is over 10, and throws.
        if (error)
        {
          if (listener != null) {
            listener.open();
          }
          logLine("", MessageBundle.getInstance().getString("TFiscalPrinterThermal102.(ponowie_odczyt_DLE_z_powodu_ERRtrue)"), 0);
          
          TextUtils.sleep(300);
          errorRetries++;
          if (errorRetries > 10)
          {
            logLine("", MessageBundle.getInstance().getString("TFiscalPrinterThermal102.(wyjatek_z_powodu_ERRtrue)"), 0);
            throw new PrinterException(MessageBundle.getInstance().getString(""), createError(PrinterException.ErrorType.IO_ERROR, 0));
          }
        }
        else if (paperOrBattery)
        {
          if (listener != null) {
            listener.open();
          }
          logLine("", MessageBundle.getInstance().getString("TFiscalPrinterThermal102.(okienko_SPRAWDZ_PAPIER_LUB_BATERIE_AKUMULATOROW)"), 0);
          
          callback.showMessage(MessageBundle.getInstance().getString("TFiscalPrinterThermal102.SPRAWDZ_PAPIER_LUB_BATERIE_AKUMULATOROW"), true);
          // On the Android main thread, waiting longer than 3.5 s since start throws, so the UI
          // thread is not held. On other threads this wait and the not-ready wait below have no
          // time limit.
          if ((Looper.getMainLooper().getThread() == Thread.currentThread()) && (System.currentTimeMillis() > start + 3500L)) {
            throw new PrinterException("Drukarka blokowała wątek 'main' przez zbyt długi czas");
          }
          TextUtils.sleep(500);
          
          prompted = true;
        }
        else if (!ready)
        {
          if (listener != null) {
            listener.open();
          }
          // The unlock-printer message is only shown after 3 s of not-ready polling, so short busy
          // periods pass without prompting the user.
          if (System.currentTimeMillis() > start + 3000L)
          {
            logLine("", MessageBundle.getInstance().getString("TFiscalPrinterThermal102.(okienko_ODBLOKUJ_DRUKARKE)"), 0);
            
            callback.showMessage(MessageBundle.getInstance().getString("TFiscalPrinterThermal102.Odblokuj_drukarke"), true);
            
            prompted = true;
          }
          if ((Looper.getMainLooper().getThread() == Thread.currentThread()) && (System.currentTimeMillis() > start + 3500L)) {
            throw new PrinterException("Drukarka blokowała wątek 'main' przez zbyt długi czas");
          }
          TextUtils.sleep(500);
        }
      } while ((!ready) || (paperOrBattery) || (error));
      return prompted;
    }
    catch (SerialPortException e)
    {
      throw new PrinterException(MessageBundle.getInstance().getString("TFiscalPrinterThermal102.Drukarka_nie_odpowiada"), createError(PrinterException.ErrorType.IO_ERROR, 0));
    }
  }
  
  /**
   * Returns an ErrorMessages object that captures code. getMessage maps listed codes to Polish
   * text and returns "" for any code not in the switch. isKnown checks numeric ranges rather than
   * the switch labels, so a code such as 7 counts as known while its message is empty.
   */
  @Override
  protected AbstractPrinter.ErrorMessages getErrorDescriber(final int code)
  {
    return new AbstractPrinter.ErrorMessages()
    {
      @Override
      public String getMessage()
      {
        switch (code)
        {
        case 99: 
          return "Niedozwolony rozkaz";
        case 1: 
          return "Niezaprogramowany zegar";
        case 2: 
          return "Błąd transmisji";
        case 3: 
          return "Błąd ilości parametrów";
        case 4: 
          return "Błąd parametru";
        case 5: 
          return "Błąd zegara";
        case 6: 
          return "Błąd modułu fiskalnego";
        case 7: 
          return "";
        case 8: 
          return "Sprzedaż musi być zerowa. Wykonaj raport fiskalny dobowy.";
        case 9: 
          return "Błąd operacji I/O";
        case 10: 
          return "";
        case 11: 
          return "Zła ilość stawek PTU";
        case 12: 
          return "";
        case 13: 
          return "Refiskalizacja niedozwolona";
        case 14: 
          return "";
        case 15: 
          return "Błąd tekstu paragonu";
        case 16: 
          return "Błąd nazwy towaru";
        case 17: 
          return "Błąd ilości towaru";
        case 18: 
          return "Błąd stawki PTU towaru";
        case 19: 
          return "Błąd ceny towaru";
        case 20: 
          return "Błąd wartości towaru";
        case 21: 
          return "";
        case 22: 
          return "Błąd operacji STORNO";
        case 23: 
          return "Błąd liczby linii paragonu";
        case 24: 
          return "Przepełnienie bufora wydruku";
        case 25: 
          return "Błąd danych kasjera lub tekstu";
        case 26: 
          return "Błąd kwoty WPŁATA";
        case 27: 
          return "Błąd kwoty SUMA lub RABAT";
        case 28: 
          return "Przepełnienie totalizera";
        case 29: 
          return "";
        case 30: 
          return "Błąd kwoty WPŁATA";
        case 31: 
          return "Przepełnienie stanu gotówki";
        case 32: 
          return "Ujemny stan kasy wyzerowany";
        case 33: 
          return "Błąd tekstu zmiany kasjera";
        case 34: 
          return "Błąd kwoty lub tekstu";
        case 35: 
          return "Sprzedaż zerowa";
        case 36: 
          return "Istnieje zapis o tej dacie";
        case 37: 
          return "Operacja anulowana";
        case 38: 
          return "";
        case 39: 
          return "Błąd symbolu PTU";
        case 40: 
          return "";
        case 41: 
          return "Błąd numeru kasy";
        case 42: 
          return "Błąd numeru kasjera";
        case 43: 
          return "Błąd numeru pararagonu";
        case 44: 
          return "Błąd pola Kontrahent";
        case 45: 
          return "Błąd pola Terminal";
        case 46: 
          return "Błąd pola Nazwa Karty";
        case 47: 
          return "Błąd pola Numer karty";
        case 48: 
          return "Błąd pola Data miesiąc";
        case 49: 
          return "Błąd pola Data rok";
        case 50: 
          return "";
        case 51: 
          return "Błąd pola Kwota";
        case 52: 
          return "Niepusta tablica wycen";
        case 53: 
          return "";
        case 54: 
          return "Brak wyceny leku";
        case 55: 
          return "Brak opisu leku";
        case 56: 
          return "Błąd kwoty OPŁATA";
        case 57: 
          return "Przepełnienie tablicy wycen";
        case 58: 
          return "Bufor offline pełny";
        case 82: 
          return "Niedozwolony rozkaz";
        case 83: 
          return "";
        case 84: 
          return "";
        case 1000: 
          return "Błąd inicjalizacji";
        case 1001: 
          return "Błąd pamięci RAM";
        case 1002: 
          return "";
        case 1003: 
          return "Brak numeru NIP";
        case 1004: 
          return "Błąd rabatu";
        case 1005: 
          return "Błąd danych";
        case 1006: 
          return "Tryb niefiskalny";
        case 1007: 
          return "Brak zaprogramowanych stawek";
        case 1008: 
          return "Koniec pamięci fiskalnej";
        case 1009: 
          return "Błąd pamięci RAM";
        case 1010: 
          return "Błąd bazy PLU";
        case 1011: 
          return "";
        case 1012: 
          return "Błąd danych kasjera";
        case 1013: 
          return "Błąd stanu kasy";
        case 1014: 
          return "";
        case 1015: 
          return "Brak numeru unikatowego";
        case 1016: 
          return "Brak pamięci fiskalnej";
        case 1017: 
          return "Brak drukarki";
        case 1018: 
          return "";
        case 1019: 
          return "Zmiana pamięci fiskalnej";
        case 1020: 
          return "Stawki PTU już zaprogramowane";
        case 1021: 
          return "";
        case 1022: 
          return "";
        case 1023: 
          return "";
        case 1024: 
          return "Błąd zakresu raportu";
        case 1025: 
          return "Brak danych w tym zakresie";
        case 1026: 
          return "Przepełniony bufor komunikacji";
        case 1027: 
          return "";
        case 1028: 
          return "Błąd danych w pamięci fisk.";
        case 1029: 
          return "";
        case 1030: 
          return "Błąd mapy pam. fiskalnej";
        case 1031: 
          return "";
        case 1032: 
          return "Błąd transmisji";
        case 1033: 
          return "Błąd magistrali pamięci fisk.";
        case 1034: 
          return "Drukarka jest zajęta";
        case 1035: 
          return "";
        case 1036: 
          return "Błąd nieprawidłowe logo graficzne";
        case 1037: 
          return "Brak papieru";
        case 1038: 
          return "";
        case 1039: 
          return "Błąd instalacji karty pamięci";
        case 1040: 
          return "Karta pamięci została zamknięta";
        case 1041: 
          return "";
        case 1042: 
          return "Pamięć podręczna pełna.";
        case 1043: 
          return "";
        case 1044: 
          return "";
        case 1045: 
          return "";
        case 1046: 
          return "Brak danych";
        case 1047: 
          return "Karta niegotowa";
        case 1048: 
          return "";
        case 1049: 
          return "Błąd otwierania karty";
        case 1050: 
          return "Błąd pliku id.txt";
        case 1051: 
          return "Błąd pliku no.txt";
        case 1052: 
          return "";
        case 1053: 
          return "Błąd hasła karty pamięci";
        case 1054: 
          return "Brak dostępu";
        case 1055: 
        case 1056: 
          return "";
        case 1057: 
          return "Błąd bazy kart Kopii El.";
        case 1058: 
          return "Błąd bazy plików Kopii El.";
        case 1059: 
        case 1060: 
          return "";
        case 1061: 
          return "Błąd formatowania karty pamięci";
        case 1062: 
          return "Błąd dostępu wew. karty pamięci";
        case 1063: 
          return "Błąd linii wew. kopii elektron.";
        case 1064: 
          return "Błąd weryf.wew. kopii elektron.";
        case 1065: 
          return "Brak bieżącej karty pamięci";
        case 1066: 
          return "Błąd stanu kopii zapasowej";
        case 1067: 
          return "Błąd podpisu kopii zapasowej";
        case 1068: 
          return "Błąd danych weryf. zapisu";
        case 1069: 
          return "";
        case 1070: 
          return "";
        case 1071: 
          return "";
        case 1072: 
          return "";
        case 1073: 
          return "";
        case 1074: 
          return "Błędna grafika wydruku";
        case 1075: 
          return "Błędna grafika";
        case 1076: 
          return "Grafika już zaprogramowana";
        case 1084: 
          return "Niedozwolona wersja programu";
        case 1085: 
          return "";
        case 1086: 
          return "";
        case 1087: 
          return "Błąd źródła pamięci podręcznej";
        case 1088: 
          return "Brak pamięci chronionej";
        case 1089: 
          return "Błąd pamięci chronionej";
        case 1090: 
          return "Brak miejsca w pliku wymiany";
        case 1091: 
          return "Błąd bazy spisu treści";
        case 1092: 
          return "";
        case 1093: 
          return "Błąd stanu statusu procesów";
        case 1094: 
          return "Błąd konfiguracji harmonogramów";
        case 1095: 
          return "Błąd fiskalizacji";
        case 1096: 
          return "Błąd połączenia z TPM";
        case 1097: 
          return "Błąd serwera DNS";
        case 1098: 
          return "Brak/błędny numer NIP nabywcy";
        case 1099: 
          return "Błąd zapisu pamięci chronionej";
        case 1100: 
          return "Blokada sprzedaży";
        case 1101: 
          return "";
        case 1102: 
          return "Błąd dostępu do pamięci chronionej";
        case 1103: 
          return "Brak certyfikatów w MK";
        case 1104: 
          return "";
        case 1105: 
          return "Błędna suma kontrolna programu/programu PF";
        case 1106: 
          return "";
        case 1107: 
          return "Brak aktualizacji do zainstalowania";
        case 1108: 
          return "Brak podłączonego zasilania";
        case 1109: 
          return "Błąd numeru faktury";
        case 1110: 
          return "Błąd zapisu certyfikatów";
        case 1111: 
          return "Osiągnięto limit zerowań RAM";
        case 1112: 
          return "Proces fiskalizacji zakończony";
        case 1113: 
          return "";
        case 1114: 
          return "Błąd zapisu do pamięci fiskalnej";
        case 1115: 
          return "Narzut zabroniony";
        case 1116: 
          return "Wykonaj zaległy raport dobowy";
        case 1117: 
          return "";
        case 1118: 
          return "Osiągnięto maksymalną liczbę pozycji biletowych";
        case 1119: 
          return "Wydruk z pamięci chronionej jest otwarty";
        case 1120: 
          return "Wydruk z pamięci chronionej nie jest otwarty";
        case 1500: 
          return "Bazy zapasowej spisu treści";
        case 1501: 
          return "Pamięć chroniona pełna";
        case 1502: 
          return "Weryfikacji pamięci chronionej";
        case 1503: 
          return "Zmiana adresu serwera zablokowana";
        case 1504: 
          return "";
        case 1505: 
          return "Błędna suma kontrolna programu PF";
        case 1506: 
          return "";
        case 1507: 
          return "Brak nr rejestracyjnego auta";
        case 1508: 
          return "Błąd nazwy przystanku";
        case 1509: 
          return "Błąd daty czasu";
        case 1510: 
          return "Nieprawidłowe napięcie drukarki";
        case 1511: 
          return "Nieprawidłowe podłączenie drukarki";
        case 1512: 
          return "";
        case 1513: 
          return "Zbyt długi tekst linii dodatkowych";
        case 1514: 
          return "";
        case 1515: 
          return "Refundacja zabroniona";
        case 1516: 
          return "";
        case 1517: 
          return "Funkcje apteczne zablokowane";
        case 1518: 
          return "Funkcje biletowe zablokowane";
        case 1519: 
          return "";
        case 1520: 
          return "Brak raportu dobowego";
        case 1521: 
          return "";
        case 1522: 
          return "";
        case 1523: 
          return "Błędna suma kontrolna ID transakcji";
        case 1524: 
          return "Nie znaleziono dokumentu";
        case 1525: 
          return "Usuwanie nie powiodło się";
        case 1526: 
          return "";
        case 1527: 
          return "";
        case 1528: 
          return "Aktywne NoviApi, sprzedaż na porcie PC jest zablokowana";
        }
        return "";
      }
      
      @Override
      public boolean isKnown()
      {
        return ((code >= 1) && (code <= 58)) || ((code >= 82) && (code <= 84)) || (code >= 99) || ((code >= 1000) && (code <= 1076)) || ((code >= 1084) && (code <= 1120)) || ((code >= 1500) && (code <= 1528));
      }
    };
  }
  
  /**
   * Runs its body only until the initialized flag is set. A base-class failure is logged and does
   * not stop the rest. Five configuration frames follow, each sent in its own try block and
   * followed by a 150 ms pause, so one failed send is only logged and the remaining frames are
   * still sent. The flag is set at the end even if some sends failed.
   */
  @Override
  public void initialize()
  {
    if (this.initialized) {
      return;
    }
    try
    {
      super.initialize();
    }
    catch (PrinterException e)
    {
      logger.log(Level.WARNING, "Błąd podczas inicjalizacji drukarki", e);
    }
    try
    {
      send(appendChecksum(String.format("", new Object[] { Integer.valueOf(1) })));
    }
    catch (Exception e)
    {
      logger.log(Level.WARNING, "", e);
    }
    TextUtils.sleep(150);
    try
    {
      int cutter;
      // Cutter mode maps to a frame value: FULL sends 1, PARTIAL sends 2, and DISABLED or any
      // other mode sends 0.
      if (!this.cutterMode.equals(BasePrinter.CutterMode.DISABLED))
      {
        if (this.cutterMode.equals(BasePrinter.CutterMode.FULL)) {
          cutter = 1;
        } else if (this.cutterMode.equals(BasePrinter.CutterMode.PARTIAL)) {
          cutter = 2;
        } else {
          cutter = 0;
        }
      }
      else {
        cutter = 0;
      }
      send(appendChecksum(String.format("", new Object[] { Integer.valueOf(cutter) })));
    }
    catch (Exception e)
    {
      logger.log(Level.WARNING, "Błąd inicjalizacji parametrów obcinacza", e);
    }
    TextUtils.sleep(150);
    try
    {
      send(appendChecksum(String.format("", new Object[] { Integer.valueOf(0) })));
    }
    catch (Exception e)
    {
      logger.log(Level.WARNING, "Błąd inicjalizacji numeru unikatowego", e);
    }
    TextUtils.sleep(150);
    try
    {
      // The invoice-info preference picks between sending 1 and sending 0.
      if (this.printerInfoInvoice) {
        send(appendChecksum(String.format("", new Object[] { Integer.valueOf(1) })));
      } else {
        send(appendChecksum(String.format("", new Object[] { Integer.valueOf(0) })));
      }
    }
    catch (Exception e)
    {
      logger.log(Level.WARNING, "Błąd inicjalizacji opcji wydruku faktury", e);
    }
    TextUtils.sleep(150);
    try
    {
      // This frame is sent only when daily report control is off; with control on, nothing is
      // sent.
      if (!this.dailyReportControl) {
        send(appendChecksum(String.format("", new Object[] { Integer.valueOf(0) })));
      }
    }
    catch (Exception e)
    {
      logger.log(Level.WARNING, "Błąd inicjalizacji opcji kontroli wykonania rap. dobowego", e);
    }
    TextUtils.sleep(150);
    for (int i = 0; i < this.lineBuffer.length; i++) {
      this.lineBuffer[i] = "                      ";
    }
    this.initialized = true;
  }
  
  /**
   * Returns at once if the port is already active. An address containing ":" is opened as TCP; any
   * other address is opened as a serial port at 9600 baud, 8 data bits, 1 stop bit, no parity. DTR
   * and RTS are raised and a timeout of 5000 is set. An open failure becomes an
   * OPERATION_NOT_POSSIBLE PrinterException.
   */
  @Override
  protected void openPort()
    throws PrinterException
  {
    if (port.isActive()) {
      return;
    }
    try
    {
      if (this.portAddress.contains(":")) {
        port.openTcp(this.portAddress);
      } else {
        port.openSerial(this.portAddress, SerialPort.BaudRate.BR__9600, SerialPort.DataBits.DATABITS_8, SerialPort.StopBits.STOPBITS_1, SerialPort.Parity.PARITY_NONE);
      }
      port.setDtr(true);
      port.setRts(true);
      port.setTimeout(5000);
    }
    catch (SerialPortException e)
    {
      throw new PrinterException(MessageBundle.getInstance().getString("TFiscalPrinterThermal102.Blad_otwarcia_portu_komunikacyjnego"), createError(PrinterException.ErrorType.OPERATION_NOT_POSSIBLE, 0));
    }
    // In online mode without a clock source, one extra frame is sent right after the port opens.
    if ((isOnlineMode()) && (this.clockSource == null)) {
      send(appendChecksum(""));
    }
    long now = System.currentTimeMillis();
    // re-initialize the printer at most every ten minutes
    if (now - 600000L > this.lastInitTime)
    {
      // The timestamp is stored before initialize runs, so the next attempt waits out the full
      // 600000 ms interval, which is ten minutes.
      this.lastInitTime = now;
      initialize();
    }
  }
}
