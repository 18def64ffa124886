/*
 * Reads the status line of a thermal printer over a serial link and turns it into a PrinterInfo
 * report. readStatus sends a status query, reads numbered fields of the reply using ';' and '/' as
 * delimiters, and fills the shared printerState. buildDocument calls readStatus first, then copies
 * parts of printerState into the report according to flag bits. ensurePortOpen opens the port only
 * when it is inactive, may send one initial status command, and calls initialize at most once per
 * ten-minute interval by tracking lastSyncTime.
 */
package fiscal.printer;

import app.decimal.Decimal;
import app.decimal.Decimals;
import app.logging.Logger;
import app.prefs.Preferences;
import app.serial.SerialPort;
import app.serial.SerialPortException;
import app.util.TextUtils;

class PosnetThermalPrinter4 extends PosnetThermalDriver {
    public PosnetThermalPrinter4(Preferences localModel, Preferences preferences, Logger logger, SerialPort serialPort) {
        super(localModel, preferences, logger, serialPort);
    }

    @Override
    protected void readStatus() throws PrinterException {
        Decimal rates;
        Decimal total;
        int res;
        try {
            send("\u001bP#s\u001b\\");
            String status = readResponse();
            // State is cleared before any field is parsed, so if parsing fails midway the fields
            // set so far stay in printerState.
            printerState.clear();
            // The parity of this count selects the layout. An odd count means one extra rate slot
            // is synthesised after the parsed ones.
            int fc = TextUtils.countFields(status, "/");
            boolean rateCE = false;
            // Examples of the arithmetic: fc=17 is odd, so res=(14)/2-1=6 parsed rates plus one
            // synthesised slot; fc=18 is even, so res=(14)/2=7. A count of 2 or 3 gives res=-1 and
            // the exception below.
            if (fc % 2 == 1) {
                rateCE = true;
                res = (fc - 3) / 2 - 1;
            } else
                res = (fc - 4) / 2;
            if (res == -1) {
                throw new PrinterException(MessageBundle.getInstance().getText("TFiscalPrinterThermal102.Przeslana_przez_drukarke_linia_statusu_ma_nieprawidlowa_ilosc_pol._Dopuszczalne,_to_parzyste_liczby_z_zakresu_12-24."));
            } else {
                // Field 0 carries a "P1#X" prefix in front of the status code, which is stripped
                // before parsing; field 5 is not read.
                String field = TextUtils.getField(status, 0, ";/").replace("P1#X", "");
                printerState.statusCode = Integer.valueOf(field);
                field = TextUtils.getField(status, 1, ";/");
                printerState.mode = Integer.valueOf(field);
                field = TextUtils.getField(status, 2, ";/");
                printerState.paperStatus = Integer.valueOf(field);
                field = TextUtils.getField(status, 3, ";/");
                printerState.drawerStatus = Integer.valueOf(field);
                field = TextUtils.getField(status, 4, ";/");
                printerState.surchargeTotal = Integer.valueOf(field);
                field = TextUtils.getField(status, 6, ";/");
                printerState.vatLimit = Integer.valueOf(field);
                field = TextUtils.getField(status, 7, ";/");
                printerState.maxLines = Integer.valueOf(field);
                field = TextUtils.getField(status, 8, ";/");
                printerState.maxItems = Integer.valueOf(field);
                // Rate fields start at index 9 and fill rates[0..res-1]; for res=6 these are
                // fields 9 to 14.
                for (int i = 9; i < 9 + res; i++) {
                    rates = Decimals.parse(TextUtils.getField(status, i, ";/"));
                    printerState.rates[i - 9] = rates;
                }
                // In the odd layout, the extra slot rates[res] is set to 100, which buildDocument
                // reports as the exempt rate.
                if (rateCE) {
                    printerState.rates[res] = Decimals.ofInt(100);
                }
                // The field right after the rates holds netTotal; for res=6 that is index 15.
                field = TextUtils.getField(status, 9 + res, ";/");
                printerState.netTotal = Integer.valueOf(field);
                // Amounts follow netTotal, one per rate plus one for the synthesised slot. For
                // res=6 with rateCE, x=16 and xres=23, so fields 16 to 22 go into amounts[0..6].
                int x = 9 + res + 1;
                int xres = x + res;
                if (rateCE) {
                    xres += 1;
                }
                for (int j = x; j < xres; j++) {
                    total = Decimals.parse(TextUtils.getField(status, j, ";/"));
                    printerState.amounts[j - x] = total;
                }
                // Gross total and footer come from the last two fields, counted this time across
                // both delimiters, so their position does not depend on res.
                fc = TextUtils.countFields(status, ";/");
                rates = Decimals.parse(TextUtils.getField(status, fc - 2, ";/"));
                printerState.grossTotal = rates;
                field = TextUtils.getField(status, fc - 1, ";/");
                printerState.footer = field;
            }
        } catch (NumberFormatException e) {
            // A non-numeric field becomes a PrinterException that keeps the original exception as
            // its cause.
            throw new PrinterException(e.getMessage(), e);
        }
    }

    @Override
    public ReceiptFormat buildDocument(int flags) throws PrinterException {
        int buildFlags = flags;
        Decimal toSurch = Decimals.ofInt(0);
        Decimal toBase = Decimals.ofInt(0);
        Decimal toVat = Decimals.ofInt(0);

        // Status is read again on every call, so the report reflects the printer at this moment
        // rather than a cached state.
        readStatus();
        // Slots whose compareTo2 against 101 is zero are not counted, while a slot of 100 still
        // counts; rates {23, 8, 101, 100} give rateCount 3.
        int rateCount = 0;
        for (Decimal rate : printerState.rates) {
            if (rate.compareTo2(Decimals.ofInt(101)) != 0) {
                rateCount++;
            }
        }
        PrinterInfo format = new PrinterInfo(rateCount, "Posnet Thermal 1.02");
        int lineId;
        Decimal vatRate;
        boolean vatExempt;
        Decimal baseAmount;
        Decimal vatAmount;
        // Each flag bit acts on its own: 1 gives net and count totals, 2 the gross total, 4 the
        // per-rate lines, and 8 surcharge, footer and mode. For example, flags 5 fills only the
        // first and third groups.
        if ((buildFlags & 1) > 0) {
            format.netTotal = printerState.netTotal;
            format.hasNetTotal = true;
            format.countTotal = printerState.countTotal;
            format.hasCountTotal = true;
        }
        if ((buildFlags & 2) > 0) {
            format.rawTotal = Decimals.copyOf(printerState.grossTotal);
            format.hasGrossTotal = true;
        }
        if ((buildFlags & 4) > 0) {
            lineId = 0;
            for (int i = 0; i < printerState.rates.length; i++) {
                if (printerState.rates[i].compareTo2(Decimals.ofInt(101)) != 0) {
                    // A rate of 100 marks the exempt slot; it is reported as 0% with vatExempt
                    // set.
                    if (printerState.rates[i].compareTo2(Decimals.ofInt(100)) == 0) {
                        vatRate = Decimals.ofInt(0);
                        vatExempt = true;
                    } else {
                        vatRate = Decimals.copyOf(printerState.rates[i]);
                        vatExempt = false;
                    }
                    // The base is derived from the stored amount as amount / (1 + rate/100). For
                    // example, rate 23 and amount 123.00 give a divisor of 1.23 and a base of
                    // 100.00, and the stored amount itself is passed as the last argument.
                    Decimal amount = vatRate.divide(Decimals.HUNDRED, 4).add2(Decimals.ofInt(1));
                    baseAmount = printerState.amounts[i].divide(amount, 2);
                    vatAmount = printerState.amounts[i];
                    // The letter follows the slot index i, not lineId. A skipped 101 slot
                    // therefore leaves a gap in the letters, while lineId stays consecutive.
                    format.addFiscalItem(lineId, vatRate, vatExempt, (char) ('A' + i), baseAmount, vatAmount);
                    lineId++;
                }
            }
            format.hasLines = true;
        }
        if ((buildFlags & 8) > 0) {
            format.surchargeTotal = printerState.surchargeTotal;
            format.footer = printerState.footer;
            format.extra = "";
            // Only mode 1 is reported as fiscal; every other value, 0 included, is reported as
            // training.
            format.mode = printerState.mode == 1 ? FiscalPrinter.FiscalMode.FISCAL : FiscalPrinter.FiscalMode.TRAINING;
            format.hasVoidTotal = true;
            format.hasDiscountTotal = true;
            format.hasSurchargeTotal = true;
            format.hasMode = true;
        }
        return format;
    }

    @Override
    public boolean needsSync() {
        return false;
    }

    @Override
    protected void ensurePortOpen() throws PrinterException {
        // When the port is already active, the method returns here, so neither the status command
        // nor the sync check runs on that path.
        if (serialPort.isActive()) {
            return;
        }
        try {
            // A port name containing ':' is written to the port as a string instead of being
            // opened with serial settings; any other name is opened at 9600 baud, 8 data bits, 1
            // stop bit and no parity.
            if (portName.contains(":")) {
                serialPort.writeString(portName);
            } else {
                serialPort.open(portName, SerialPort.BaudRate.BR__9600, SerialPort.DataBits.DATABITS_8, SerialPort.StopBits.STOPBITS_1, SerialPort.Parity.PARITY_NONE);
            }
            serialPort.setDtr(true);
            serialPort.setRts(true);
            serialPort.setTimeout(5000);
        } catch (SerialPortException e) {
            // Any SerialPortException is replaced by a PrinterException of type
            // OPERATION_NOT_POSSIBLE with code 0, and the original exception is not attached.
            throw new PrinterException(MessageBundle.getInstance().getText("TFiscalPrinterInnovaDF1.Blad_otwarcia_portu_komunikacyjnego"), createError(PrinterException.ErrorType.OPERATION_NOT_POSSIBLE, 0));
        }
        // The checksummed command is sent only when status is enabled and no status has been
        // stored yet.
        if (isStatusEnabled() && lastStatus == null) {
            send(appendChecksum("\u001bP0$e"));
        }
        long now = System.currentTimeMillis();
        // initialize runs once more than 600000 ms, that is ten minutes, have passed since
        // lastSyncTime. lastSyncTime is updated before the call, so a failing initialize is not
        // retried until the next interval.
        if (now - 600000 > lastSyncTime) {
            lastSyncTime = now;
            initialize();
        }
    }

}
