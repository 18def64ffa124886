/*
 * Abstract base for fiscal printers. The constructor reads receipt-layout, cashier, cutter and
 * verification options from the core preferences, and the port from the device preferences, into
 * fields that subclasses use while printing. Subclasses supply getPrinterTime, setPrinterTime and
 * readTotals. syncClock combines these three to move the printer clock toward the PC clock, but
 * only when the totalizers it reads back sum to zero. PrinterInfo is a totals snapshot that a
 * readTotals implementation can fill through addFiscalItem and addNonFiscalItem and return as a
 * ReceiptFormat. Kitchen-order printing through visit is refused here, and printers that support
 * it override visit.
 */
package fiscal.printer;

import app.decimal.Decimal;
import app.decimal.Decimals;
import app.datetime.CalendarDate;
import app.datetime.DateUtils;
import app.prefs.Preferences;
import app.prefs.PrefsException;
import app.report.element.ReportElement;
import app.serial.SerialPort;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.logging.Level;
import app.logging.Logger;
import app.logging.LoggerFactory;
import app.document.Document;
import app.document.DocumentException;

public abstract class BasePrinter
implements FiscalPrinter
{
  /**
   * Replaced in the constructor by either a logger wrapped under the "PRN" name or, when none is
   * given, a ConsoleLogger that prints INFO and above to standard output.
   */
  protected Logger logger = null;
  protected final SerialPort settings;
  protected final boolean longNameOnReceipt;
  protected final boolean vatLetterOnReceipt;
  protected final int maxNameLength;
  protected final CustomerIdType cashierNameMode;
  protected final boolean printNipOnCashierField;
  protected final String port;
  protected final String printLineDescription;
  protected final boolean printResetCustomReport;
  protected final boolean showPackagesOnDisplay;
  protected final boolean emarClearPrinterTotalizers;
  protected final boolean printCashierLogins;
  protected final boolean drukujNarzut;
  protected final String cashierShiftReportType;
  
  protected LineBuffer totals = new LineBuffer();
  protected LineBuffer lastTotals = new LineBuffer();
  protected ReceiptTrailerMarker clockSource = null;
  

  /**
   * Each option is read once into a field, so changing the preferences later has no effect on an
   * existing instance; core and specifics are both dereferenced, so neither may be null.
   */
  protected BasePrinter(Preferences core, Preferences specifics, Logger logger, SerialPort settings)
  {
    if (logger != null) {
      this.logger = LoggerFactory.create("PRN", logger);
    } else {
      this.logger = new ConsoleLogger();
    }
    this.settings = settings;
    this.longNameOnReceipt = core.getBoolean("LongNameOnReceipt", false);
    this.vatLetterOnReceipt = core.getBoolean("VatLetterOnReceipt", true);
    this.dispNoOnReceipt = core.getBoolean("DispNoOnReceipt", false);
    this.maxNameLength = core.getInt("MaxNameLength", 0);
    this.printBarcodeSystemNo = core.getBoolean("PrintBarcodeSystemNo", false);
    this.vatInvoiceSignature = core.getBoolean("VatInvoiceSignature", true);
    // Reading this option can write a corrected value back into core; see readCashierNameMode.
    this.cashierNameMode = readCashierNameMode(core);
    this.printNipOnCashierField = core.getBoolean("PrintNipNumberOnCashierField", false);
    this.addLines[0] = core.getString("AddLine1", "");
    this.addLines[1] = core.getString("AddLine2", "");
    this.addLines[2] = core.getString("AddLine3", "");
    this.addLines[3] = core.getString("AddLine4", "");
    this.addLines[4] = core.getString("AddLine5", "");
    this.addLines[5] = core.getString("AddLine6", "");
    this.printLineDiscount = core.getBoolean("PrintLineDiscount", true);
    this.printTransactionsOnSpReport = 
      core.getBoolean("PrintTransactionsOnSPReport", true);
    // The port setting may carry a prefix before a colon. For example, "X:COM3" splits into two
    // tokens and yields "COM3". "COM1" has one token and "a:b:c" has three, so both are kept
    // whole.
    String tempPort = specifics.getString("Port", "COM1");
    String[] portTokens = tempPort.split(":");
    this.port = (portTokens.length == 2 ? portTokens[1] : tempPort);
    this.fiscalOnline = 
      core.getBoolean("FiscalOnLineByPrinter", true);
    this.printLineDescription = core.getString("PrintLineDescription", "NONE");
    
    this.printResetCustomReport = core.getBoolean("PrintResetCustomReport", false);
    this.showPackagesOnDisplay = core.getBoolean("ShowPackagesOnDisplay", true);
    this.emarClearPrinterTotalizers = core.getBoolean("EmarClearPrinterTotalizers", false);
    this.printLineDiscountMode = core.getString("PrintLineDiscountMode", "SEPARATE");
    this.printCashierLogins = core.getBoolean("PrintCashierLogins", true);
    this.drukujNarzut = core.getBoolean("DrukujNarzut", true);
    this.orderNumberLimit = core.getBoolean("OrderNumberLimit", false);
    this.cashierShiftReportType = core.getString("CashierShiftReportType", "BASIC");
    

    try
    {
      // The value is upper-cased before the enum lookup, so "Partial" becomes PARTIAL. Any name
      // that matches no constant falls back to DISABLED in the catch.
      this.cutterMode = CutterMode.valueOf(core.getString("CutterMode", "Disabled").toUpperCase());
    }
    catch (Exception e)
    {
      this.cutterMode = CutterMode.DISABLED;
    }
    
    this.printerInfoInvoice = core.getBoolean("PrinterInfoInvoice", false);
    this.scoMode = core.getBoolean("SCOMode", false);
    this
      .printBdo = core.getBoolean("PrintBDO", false);
    

    this.invoiceNumber = core.getInt("InvoiceNumber", 1);
    
    this.imgHeader = core.getString("ImgHeader", "");
    this.imgFooter = 
      core.getString("ImgFooter", "");
    try {
      // Parsed the same way as the cutter mode, except that an unknown value falls back to FULL.
      this.verificationLevel = VerificationLevel.valueOf(core.getString("ReceiptLineVerificationLevel", "FULL").toUpperCase());
    }
    catch (Exception e)
    {
      this.verificationLevel = VerificationLevel.FULL;
    }
    this.shopNumber = core.getString("ReceiptShopNumber", "");
  }
  

  /**
   * valueOf is case-sensitive, so only exact constant names such as "cnDbId" pass straight
   * through, while "n" or "xyz" reach the catch. If writing the resolved value back fails, the
   * failure is only printed and the resolved mode is still returned.
   */
  public static CustomerIdType readCashierNameMode(Preferences core)
  {
    String rawValue = core.getString("FullCashierName", CustomerIdType.cnFullName
      .toString());
    CustomerIdType mode; try { mode = CustomerIdType.valueOf(rawValue);
    } catch (IllegalArgumentException e) {
      // legacy "N" means identifier; the recognized value is stored back
      if (rawValue.equalsIgnoreCase("N")) {
        mode = CustomerIdType.cnIdentifier;
      } else
        mode = CustomerIdType.cnFullName;
      try { core.putString("FullCashierName", mode.toString());
      } catch (PrefsException ex) {
        ex.printStackTrace();
      }
    }
    return mode;
  }
  
  /**
   * Always throws; the message says this printer does not support printing kitchen orders.
   * LegacyBasePrinter overrides it with a real printout.
   */
  @Override
  public void visit(Document order) throws DocumentException
  {
    throw new DocumentException("Ta drukarka nie obsługuje wydruku zamówień kuchennych");
  }
  
  @Override
  public void registerListener(DeviceLink listener)
  {
    // Only the most recently registered listener is kept.
    this.listener = listener;
  }
  

  /**
   * Totals snapshot handed out by readTotals. Through ReceiptFormat it exposes only fiscalOnly,
   * copyAllowed, netTotal (as the line count) and the two item arrays; the other counters and
   * flags are package fields set by whoever builds it.
   */
  protected class PrinterInfo
    implements ReceiptFormat
  {
    int netTotal;
    int grossTotal;
    int countTotal;
    int voidTotal;
    int discountTotal;
    int surchargeTotal;
    boolean hasNet = false;
    boolean hasGross = false;
    boolean hasCount = false;
    boolean hasVoid = false;
    boolean fiscalOnly = false;
    boolean copyAllowed = false;
    boolean hasDiscount = false;
    boolean hasSurcharge = false;
    boolean zeroed = false;
    boolean printed = false;
    
    boolean reversed = false;
    boolean negated = false;
    Decimal subtotal = Decimals.ofInt(0);
    
    String label = "";
    String description = "";
    FiscalPrinter.ReceiptMode mode = FiscalPrinter.ReceiptMode.FISCAL;
    
    String name = "";
    

    AmountSource[] fiscalItems = null;
    AmountSource[] nonFiscalItems = null;
    


    /**
     * Both arrays get the same size, and each index stays null until addFiscalItem or
     * addNonFiscalItem fills it.
     */
    PrinterInfo(int size, String name)
    {
      this.fiscalItems = new AmountSource[size];
      this.nonFiscalItems = new AmountSource[size];
      this.name = name;
    }
    




    /**
     * Primary lines are the non-fiscal array and secondary lines are the fiscal array. syncClock
     * sums the secondary lines when isFiscalOnly is true and the primary lines when isCopyAllowed
     * is true.
     */
    @Override
    public AmountSource[] getPrimaryLines()
    {
      return this.nonFiscalItems;
    }
    
    @Override
    public FiscalPrinter.AmountSource[] getSecondaryLines() {
      return this.fiscalItems;
    }
    
    @Override
    public boolean isFiscalOnly() {
      return this.fiscalOnly;
    }
    
    @Override
    public int getLineCount() {
      return this.netTotal;
    }
    
    @Override
    public boolean isCopyAllowed() {
      return this.copyAllowed;
    }
    
    /**
     * Overwrites whatever sits at idx. An idx outside 0 to size-1 throws
     * ArrayIndexOutOfBoundsException. The charge argument becomes the Amount's negative flag.
     */
    void addFiscalItem(int idx, Decimal amount, boolean charge, char vatLetter, Decimal net, Decimal gross)
    {
      this.fiscalItems[idx] = new FiscalItem(new Amount(amount, charge, vatLetter), net, gross);
    }
    
    void addNonFiscalItem(int idx, Decimal amount, boolean charge, char vatLetter, Decimal net, Decimal gross)
    {
      this.nonFiscalItems[idx] = new FiscalItem(new Amount(amount, charge, vatLetter), net, gross);
    }
    

    /**
     * Keeps its own copy of the amount together with the sign flag and VAT letter; toString
     * prints, for example, "12.50/false".
     */
    private class Amount
      implements FiscalPrinter.ReceiptPrintable
    {
      private final Decimal amount;
      
      private final char flag;
      private final boolean negative;
      
      Amount(Decimal amount, boolean negative, char flag)
      {
        this.amount = Decimals.copyOf(amount);
        this.negative = negative;
        this.flag = flag;
      }
      
      @Override
      public String toString() {
        return String.format("%s/%s", new Object[] { this.amount,
          Boolean.valueOf(this.negative) });
      }
    }
    
    /**
     * getAmount returns the gross value, so the totals summed in syncClock are gross sums; net
     * appears only in toString.
     */
    private class FiscalItem implements FiscalPrinter.AmountSource
    {
      private final FiscalPrinter.ReceiptPrintable item;
      
      private final Decimal net;
      private final Decimal gross;
      
      FiscalItem(FiscalPrinter.ReceiptPrintable item, Decimal net,
          Decimal gross) {
        this.item = item;
        this.net = Decimals.copyOf(net);
        this.gross = Decimals.copyOf(gross);
      }
      
      @Override
      public Decimal getAmount() {
        return this.gross;
      }
      
      @Override
      public String toString() {
        return String.format("(%s) Net: %s Brt: %s", new Object[] { this.item,
          this.net, this.gross });
      }
    }
  }
  


  /**
   * Does nothing when clockSyncEnabled is false. diff is taken as an absolute number of
   * milliseconds, and posInPast is set when the printer time is earlier than the PC time.
   */
  protected void syncClock(boolean startOfDay)
    throws PrinterException
  {
    if (!clockSyncEnabled) return;
    GregorianCalendar printerDate = 
      getPrinterTime().toGregorianCalendar();
    GregorianCalendar myDate = new GregorianCalendar();
    

    boolean posInPast = false;
    long diff = printerDate.getTimeInMillis() - myDate
      .getTimeInMillis();
    if (diff < 0L) {
      diff *= -1L;
      posInPast = true;
    }
    
    // Differences under two minutes are ignored. For example, printer 10:00:00 against PC 10:01:30
    // gives diff 90000, so nothing happens.
    if (diff >= 120000L) {
      String msg = String.format("Wykryto różnicę czasu między PC, a drukarką. Zegar na drukarce zostanie skorygowany. PC: %1$tY-%1$tm-%1$td %1$tH:%1$tM, DF: %2$tY-%2$tm-%2$td %2$tH:%2$tM", new Object[] { myDate, printerDate });
      
      logger.log(Level.INFO, msg);
      

      // the clock may only be corrected while all totalizers are zero
      ReceiptFormat capabilities = readTotals(20);
      
      // Each group of lines is checked only when its flag is set, so a snapshot with both flags
      // false passes straight through to the correction.
      if (capabilities.isFiscalOnly()) {
        Decimal sum = Decimals.ZERO;
        for (AmountSource fis : capabilities.getSecondaryLines()) {
          sum = sum.add(fis.getAmount());
        }
        
        if (!sum.isZero()) {
          logger.log(Level.WARNING, MessageBundle.getInstance().get("AFiscalPrinter.Niezerowe_totalizery._Nie_mozna_skorygowac_czasu"));
          


          return;
        }
      }
      
      if (capabilities.isCopyAllowed()) {
        Decimal sum = Decimals.ZERO;
        for (AmountSource nfis : capabilities.getPrimaryLines()) {
          sum = sum.add(nfis.getAmount());
        }
        
        if (!sum.isZero()) {
          logger.log(Level.WARNING, MessageBundle.getInstance().get("AFiscalPrinter.Niezerowe_totalizery._Nie_mozna_skorygowac_czasu"));
          


          return;
        }
      }
      
      // Right after the daily report, a printer that is ahead of the PC is never moved back.
      if ((startOfDay) && (printerDate.after(myDate))) {
        logger.log(Level.WARNING, MessageBundle.getInstance().get("AFiscalPrinter.Zaraz_po_raporcie_dobowym_nie_mozna_korygowac_czasu_na_wczesniejszy."));
        

        return;
      }
      
      // Under one hour the printer is set to the PC time. Otherwise it moves one hour toward the
      // PC: printer 08:00 against PC 10:30 sets posInPast, and field 11 (Calendar.HOUR_OF_DAY) +1
      // gives 09:00, so repeated calls close the gap an hour at a time.
      if (diff < 3600000L) {
        setPrinterTime(DateUtils.fromCalendar(myDate));

      }
      else
      {
        logger.log(Level.WARNING, MessageBundle.getInstance().get("AFiscalPrinter.Czas_na_drukarce_rozni_sie_o_wiecej,_niz_godzine_od_czasu_komputera._Koryguje_czas_na_drukarce_tylko_o_godzine."));
        




        printerDate.add(11, 
          posInPast ? 1 : -1);
        setPrinterTime(DateUtils.fromCalendar(printerDate));
      }
    }
  }
  
  /**
   * Joins device and line with a space and always logs the result at FINE.
   */
  protected void logLine(String device, String line, int logLevel)
  {
    String msg = device + " " + line;
    logger.log(Level.FINE, msg);
  }
  
  /**
   * In full-name mode an empty first name yields the last name alone; otherwise the result is
   * first name, space, last name. A mode that matches no case returns an empty string.
   */
  protected String getCashierName(FiscalPrinter.Cashier cashier)
  {
    switch (cashierNameMode) {
      case cnIdentifier:
        return cashier.getName();
      case cnFullName:
        if (cashier.getFirstName().length() != 0) {
          return cashier.getFirstName() + " " + cashier.getLastName();
        }
        return cashier.getLastName();
      case cnDbId:
        return cashier.getDbId();
      case cnDbExternalId:
        return cashier.getExternalId();
      default:
        return "";
    }
  }
  
  /**
   * Delegates to getCharWidth, which is 0 here; LegacyBasePrinter overrides it to 35.
   */
  public int getPrintWidth() { return getCharWidth(); }
  
  public int getCharWidth() { return 0; }
  

  protected CutterMode cutterMode;
  
  /**
   * Default callback whose methods do nothing, so code can call the callback before a real one is
   * set without a null check.
   */
  private class NoOpStatusLogger implements StatusLogger
  {
    private NoOpStatusLogger() {}
    
    @Override
    public void logMessage(String status, boolean beep) {}
    
    @Override
    public void logError(String text) {}
  }
  
  protected StatusLogger callback = new NoOpStatusLogger();
  protected ReportElement payment = null;
  protected int copies = 1;
  protected String pendingText = "";
  protected boolean printing = false;
  
  protected boolean printerInfoInvoice;
  /**
   * Prefixes each message with a bundle text. The three-argument log also prints the throwable's
   * stack trace.
   */
  private class ConsoleLogger implements Logger {
    private ConsoleLogger() {}
    
    private boolean isLoggable(Level level) {
      return level.intValue() >= Level.INFO.intValue();
    }
    


    @Override
    public void log(Level level, String msg, Throwable t)
    {
      if (isLoggable(level)) {
        System.out.println(MessageBundle.getInstance().get("AFiscalPrinter.Drukarka_fisk") + msg);
        t.printStackTrace();
      }
    }
    

    @Override
    public void log(Level level, String msg)
    {
      if (isLoggable(level)) {
        System.out.println(MessageBundle.getInstance().get("AFiscalPrinter.Drukarka_fisk") + msg);
      }
    }
  }
  

  protected final boolean scoMode;
  
  protected final boolean printBarcodeSystemNo;
  protected final boolean orderNumberLimit;
  protected final boolean printBdo;
  protected final int invoiceNumber;
  protected final String imgHeader;
  protected final String imgFooter;
  protected DeviceLink listener;
  protected final String shopNumber;
  public abstract CalendarDate getPrinterTime() throws PrinterException;
  public abstract void setPrinterTime(CalendarDate paramCalendarDate)
    throws PrinterException;
  public abstract ReceiptFormat readTotals(int paramInt)
    throws PrinterException;
  /**
   * Clock synchronisation is on unless a subclass switches it off.
   */
  protected boolean fiscalOnline; protected String printLineDiscountMode; protected boolean clockSyncEnabled = true;
  
  protected final boolean printTransactionsOnSpReport;
  protected final boolean vatInvoiceSignature;
  protected final boolean dispNoOnReceipt;
  protected final boolean printLineDiscount;
  /**
   * Filled from the AddLine1 to AddLine6 settings, in that order.
   */
  protected final String[] addLines = new String[6];
  
  protected VerificationLevel verificationLevel;
  
  protected static enum CutterMode
  {
    DISABLED, 
    FULL, 
    PARTIAL;
    
    private CutterMode() {}
  }
  

  protected static enum VerificationLevel
  {
    FULL, 
    ONLY_REC, 
    ONLY_REC_AND_BASIC_END;
    
    private VerificationLevel() {}
  }
  

  /**
   * Holds a list that clearLines empties, plus a flag that setOwnTotals sets and that starts as
   * true.
   */
  public class LineBuffer
  {
    private boolean enabled = true;
    
    public void clearLines()
    {
      this.lines.clear();
    }
    
    public void setOwnTotals(boolean value)
    {
      this.enabled = value;
    }
    
    private ArrayList<?> lines = new ArrayList();
    
    public LineBuffer() {}
  }
  
  /**
   * Wraps the type and code with a generic unidentified-error text from the bundle; because the
   * method is protected, subclasses can override it with device-specific messages.
   */
  protected PrinterException.ErrorDetail createError(PrinterException.ErrorType type, int errCode)
  {
    return new NamedValue(type, errCode, 
    
      MessageBundle.getInstance().get("AFiscalPrinter.Abstract_printer_niezidentyfikowany_blad"));
  }
}
