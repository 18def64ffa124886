/*
 * Reads a status reply whose layout depends on whether its field count is odd or even and fills
 * the shared status object from it. A second exchange then supplies a count total and seven
 * non-fiscal totals. buildReport refreshes status through parseStatus and copies the parts
 * selected by bits of mode into a Reports.FiscalReport, deriving net amounts from gross totals and
 * tax rates. Rate slots of 101 are left out of reports, and rates of 100 appear as empty zero-rate
 * items.
 */
package fiscal.printer;

import app.decimal.Decimal;
import app.decimal.Decimals;
import app.logging.Logger;
import app.prefs.Preferences;
import app.serial.SerialPort;
import app.util.TextUtils;

class LegacyStatusParser extends FiscalPrinterImpl implements FiscalPrinter {
  public LegacyStatusParser(Preferences acfg, Preferences aini, Logger alog, SerialPort aport) {
    super(acfg, aini, alog, aport);
  }

  @Override
  protected void parseStatus() throws PrinterException {
    String tmp;
    String first;
    String response;
    String counterField;
    int n, n2;
    int start, end;
    int fieldsCount;

    try {
      sendCommand("");
      tmp = readResponse();
      status.clear();
      // an odd field count means the line carries one extra rate field
      boolean extraField = ((fieldsCount = TextUtils.count(tmp, "")) % 2) == 1;
      // An odd count of 19 gives n = (19 - 3) / 2 - 1 = 7 and an even count of 18 gives (18 - 4) /
      // 2 = 7, so both carry seven rates; the odd line adds a slot set to 100 and one extra fiscal
      // total. Counts of 2 or 3 give n = -1 and are rejected.
      if (extraField)
        n = (fieldsCount - 3) / 2 - 1;
      else
        n = (fieldsCount - 4) / 2;
      if (n == -1)
        throw new PrinterException(MessageBundle.getInstance().getText(""));
      first = TextUtils.field(tmp, 0, "");
      first = first.replace("", "");
      status.lastCommand = Integer.valueOf(first);
      status.mode = Integer.valueOf(TextUtils.field(tmp, 1, ""));
      status.state = Integer.valueOf(TextUtils.field(tmp, 2, ""));
      status.errorCode = Integer.valueOf(TextUtils.field(tmp, 3, ""));
      status.surchargeTotal = Integer.valueOf(TextUtils.field(tmp, 4, ""));
      // fieldIdx 5 - ignore
      status.flags = Integer.valueOf(TextUtils.field(tmp, 6, ""));
      status.dayFlags = Integer.valueOf(TextUtils.field(tmp, 7, ""));
      status.waitFlags = Integer.valueOf(TextUtils.field(tmp, 8, ""));
      for (n2 = 9; n2 < n + 9; n2++)
        status.taxRates[n2 - 9] = Decimals.parse(TextUtils.field(tmp, n2, ""));
      // Rate slot n, directly after the parsed rates, gets 100, which buildReport reports as an
      // empty zero rate.
      if (extraField)
        status.taxRates[n] = Decimals.ofInt(100);
      status.netTotal = Integer.valueOf(TextUtils.field(tmp, n + 9, ""));
      // Fiscal totals start at field n+10. The odd layout reads n+1 of them (fields 17 to 24 when
      // n = 7) and the even layout reads n (fields 17 to 23).
      start = n + 10;
      end = start + n;
      if (extraField)
        end = end + 1;
      for (n2 = start; n2 < end; n2++)
        status.fiscalTotals[n2 - start] = Decimals.parse(TextUtils.field(tmp, n2, ""));
      // Recounted from the line so the surcharge and status text are taken as the last two fields
      // by position.
      fieldsCount = TextUtils.count(tmp, "");
      status.surcharge = Decimals.parse(TextUtils.field(tmp, fieldsCount - 2, ""));
      status.statusText = TextUtils.field(tmp, fieldsCount - 1, "");
      // In the second exchange two commands go out before the reply is read. Field 0 of that reply
      // holds the count total, and fields 1 to 7 fill nonFiscalTotals[0..6].
      sendCommand("");
      sendCommand("");
      response = readResponse();
      counterField = TextUtils.field(response, 0, "");
      status.countTotal = Integer.valueOf(counterField.substring(counterField.indexOf("") + 2, counterField.length()));
      for (n = 1; n <= 7; n++)
        status.nonFiscalTotals[n - 1] = Decimals.parse(TextUtils.field(response, n, ""));
      // This last command is sent only after every field of both replies has parsed, because a
      // NumberFormatException jumps straight to the catch.
      sendCommand("");
    } catch (NumberFormatException ex) {
      throw new PrinterException(ex.getMessage(), ex);
    }
  }

  /**
   * Calls parseStatus first, so each report reflects a fresh status read and any printer or parse
   * failure comes out as PrinterException. Bits of mode pick the sections: 1 gives net and count
   * totals, 2 the surcharge, 4 fiscal items, 8 surcharge total, status text, extra text and
   * receipt mode, 0x10 non-fiscal items. For example, mode 5 fills only the first and third, each
   * with its has flag set.
   */
  @SuppressWarnings("WeakerAccess")
  @Override
  public FiscalPrinter.ReceiptFormat buildReport(int mode) throws PrinterException {
    Decimal si;

    Decimals.ofInt(0);
    Decimals.ofInt(0);
    Decimals.ofInt(0);
    parseStatus();
    // count the rates other than 101
    Reports.FiscalReport result;
    {
      // The item capacity given to FiscalReport is the number of rate slots not equal to 101,
      // which matches the slots the item loops keep.
      int n = 0;
      for (Decimal _tmpdl : status.taxRates)
        if (_tmpdl.compareTo2(Decimals.ofInt(101)) != 0)
          n++;
      result = new Reports.FiscalReport(n, "");
    }
    if((mode & 1)>0){
      result.netTotal=status.netTotal;
      result.hasNetTotal=true;
      result.countTotal=status.countTotal;
      result.hasCountTotal=true;
    }
    if((mode & 2)>0){
      result.surcharge=Decimals.copyOf(status.surcharge);
      result.hasSurcharge=true;
    }
    if((mode & 4)>0){
      int n=0; // use n as a grupy index
      for (int i = 0; i < status.taxRates.length; i++) {
        Decimal _tmpdl = status.taxRates[i];
        if (_tmpdl.compareTo2(Decimals.ofInt(101)) == 0)
          continue;
        boolean empty;
        Decimal __tmpdl2;
        if (status.taxRates[i].compareTo2(Decimals.ofInt(100)) == 0) {
          __tmpdl2 = Decimals.ofInt(0);
          empty = true;
        } else  {
          empty = false;
          __tmpdl2 = Decimals.copyOf(status.taxRates[i]);
        }
        // si is 1 plus rate/100, and the net amount is gross divided by si to two places. A rate
        // of 23 gives si 1.23, so a gross of 123.00 becomes 100.00; an empty slot has rate 0,
        // giving si 1 and net equal to gross.
        si = __tmpdl2.divide(Decimals.HUNDRED, 4).add2(Decimals.ofInt(1));
        // Item numbers count only the kept slots, while the letter follows the slot index. If slot
        // 1 holds 101, slots 0 and 2 become items 0 and 1, lettered A and C.
        result.addFiscalItem(n++,
                __tmpdl2,
                empty,
                (char)('A'+i),
                status.fiscalTotals[i].divide(si, 2),
                status.fiscalTotals[i]);
      }
      result.hasFiscalItems=true;
    }
    if((mode & 0x10)>0){
      int n=0;
      for(int i=0;i<status.taxRates.length;i++){
        Decimal _tmpdl = status.taxRates[i];
        if (_tmpdl.compareTo2(Decimals.ofInt(101)) != 0) {
          boolean empty;
          Decimal __tmpdl2;
          if (status.taxRates[i].compareTo2(Decimals.ofInt(100)) == 0) {
            __tmpdl2 = Decimals.ofInt(0);
            empty = true;
          } else {
            empty = false;
            __tmpdl2 = Decimals.copyOf(status.taxRates[i]);
          }
          // Same net derivation as for fiscal items, applied to nonFiscalTotals at the same slot
          // index.
          si = __tmpdl2.divide(Decimals.HUNDRED, 4).add2(Decimals.ofInt(1));
          result.addNonFiscalItem(n++,
                  __tmpdl2,
                  empty,
                  (char)('A'+i),
                  status.nonFiscalTotals[i].divide(si, 2),
                  status.nonFiscalTotals[i]);
        }
      }
      result.hasNonFiscalItems=true;
    }
    if((mode & 8)>0){
      // Receipt mode is FISCAL only when status.mode is 1; any other value is reported as
      // TRAINING, and extraText is set empty.
      result.surchargeTotal=status.surchargeTotal; result.statusText=status.statusText; result.extraText="";result.receiptMode=status.mode==1?FiscalPrinter.ReceiptMode.FISCAL:FiscalPrinter.ReceiptMode.TRAINING;
      result.hasSurchargeTotal=true;result.hasStatusText=true;result.hasExtraText=true;result.hasReceiptMode=true;
    }

    return result;
  }
}
