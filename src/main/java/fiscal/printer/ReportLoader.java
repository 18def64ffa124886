/*
 * Reads the printer's status over the serial link and turns it into a report. parseState sends
 * commands, reads two responses and fills the inherited state with mode, counters, VAT rates,
 * per-rate amounts, totals and serial number. createReport calls it first and then copies the
 * parts selected by flag bits into a PrinterInfo. Rate slots holding 101 count as unused and are
 * skipped, while 100 marks a tax-exempt rate. decodeText and showMessage override the inherited
 * text conversion and message display.
 */
package fiscal.printer;

import app.decimal.Decimal;
import app.decimal.Decimals;
import app.logging.Logger;
import app.prefs.Preferences;
import app.serial.SerialPort;
import app.util.TextUtils;

public class ReportLoader extends ExtendedStatusReader implements FiscalPrinter {

    /**
     * Passes all four dependencies straight to ExtendedStatusReader; nothing else is set up here.
     */
    public ReportLoader(Preferences config, Preferences localConfig, Logger logger, SerialPort serialPort) {
        super(config, localConfig, logger, serialPort);
    }

    @Override
    protected void parseState() throws PrinterException {
        try {
            sendCommand("");
            String str = readResponse();
            // State is cleared only after the first response arrives, so a failed send or read
            // leaves the previous state in place.
            state.clear();

            int numTokens = TextUtils.countTokens(str, "");
            // An odd token count means one rate of 100 is not sent and has to be added here
            int dayLimits = 0;
            int billOpts = 0;
            // For 21 tokens the odd branch gives (21-3)/2-1 = 8 parsed rates plus the appended
            // 100; for 20 tokens the even branch gives (20-4)/2 = 8.
            if (numTokens % 2 == 1) {
                dayLimits = 1;
                billOpts = (numTokens - 3) / 2 - 1;
            } else {
                dayLimits = 0;
                billOpts = (numTokens - 4) / 2;
            }
            // A count of -1 comes only from a response of 2 or 3 tokens, which is rejected as too
            // short.
            if (billOpts == -1) {
                throw new PrinterException(MessageBundle.getInstance().getText(""));
            }
            // The fixed fields use tokens 0 to 8, except token 5.
            state.printerId = Integer.valueOf(TextUtils.getToken(str, 0, "").replace("", ""));
            state.mode = Integer.valueOf(TextUtils.getToken(str, 1, ""));
            state.documentState = Integer.valueOf(TextUtils.getToken(str, 2, ""));
            state.transactionState = Integer.valueOf(TextUtils.getToken(str, 3, ""));
            state.surchargeTotal = Integer.valueOf(TextUtils.getToken(str, 4, ""));
            state.taxRateIndex = Integer.valueOf(TextUtils.getToken(str, 6, ""));
            state.deviceStatus = Integer.valueOf(TextUtils.getToken(str, 7, ""));
            state.connectionStatus = Integer.valueOf(TextUtils.getToken(str, 8, ""));
            // Parse available VAT rates
            for (int i = 9; i < 9 + billOpts; i++) {
                state.vatRates[i - 9] = Decimals.parse(TextUtils.getToken(str, i, ""));
            }
            if (dayLimits != 0) {
                // The appended exempt rate fills the slot right after the parsed rates, so one
                // more amount is read below as well.
                state.vatRates[billOpts] = Decimals.ofInt(100);
            }
            state.netTotal = Integer.valueOf(TextUtils.getToken(str, 9 + billOpts, ""));
            int k = 0, offset = 10 + billOpts;
            int end = offset + billOpts;
            if (dayLimits != 0) {
                end++;
            }
            // k starts at 0, so each entry in amounts lines up with the vatRates entry at the same
            // index.
            for (int j = offset; j < end; ++j, k++) {
                state.amounts[k] = Decimals.parse(TextUtils.getToken(str, j, ""));
            }
            numTokens = TextUtils.countTokens(str, "");
            // Grand total
            state.grandTotal = Decimals.parse(TextUtils.getToken(str, numTokens - 2, ""));
            // Fiscal device serial number
            state.serialNumber = TextUtils.getToken(str, numTokens - 1, "");

            // Two commands are sent before the second response is read, and only the reply that
            // follows them is parsed.
            sendCommand("");
            sendCommand("");
            str = readResponse();
            // Current fiscal number
            String temp = TextUtils.getToken(str, 0, "");
            // The counter is the text after the marker, skipping the marker position plus two
            // characters.
            state.fiscalNumber = Integer.valueOf(temp.substring(temp.indexOf("") + 2, temp.length()));
            // Tax amounts for the day
            for (int i = 1; i <= 7; i++) {
                // Tokens 1 to 7 fill vatAmounts slots 0 to 6, so the response needs at least 8
                // tokens.
                temp = TextUtils.getToken(str, i, "");
                state.vatAmounts[i - 1] = Decimals.parse(temp);
            }

            // A closing command is sent after parsing, and no response is read for it.
            sendCommand("");
        } catch (NumberFormatException e) {
            // A malformed numeric token surfaces as a PrinterException that keeps the original
            // exception as its cause.
            throw new PrinterException(e.getMessage(), e);
        }
    }

    @Override
    public FiscalPrinter.Report createReport(int flags) throws PrinterException {
        BasePrinter.PrinterInfo info;
        Decimals.ofInt(0);
        Decimals.ofInt(0);
        Decimals.ofInt(0);
        // Every report first refreshes state from the device, so each call costs a full exchange.
        parseState();

        // Count defined VAT rates
        int numVatRates = 0;
        for (Decimal vatRate : state.vatRates) {
            // Slots equal to 101 are unused, and this count sizes the PrinterInfo.
            if (vatRate.compareTo(Decimals.ofInt(101)) != 0) {
                numVatRates++;
            }
        }
        info = new BasePrinter.PrinterInfo(numVatRates, "");

        // Bit 1 copies the net total and the fiscal number, the latter as the count total.
        if ((flags & 1) > 0) {
            info.netTotal = state.netTotal;
            info.hasNetTotal = true;
            info.countTotal = state.fiscalNumber;
            info.hasCountTotal = true;
        }
        // Bit 2 reports the grand total as the non-fiscal total.
        if ((flags & 2) > 0) {
            info.nonFiscalTotal = Decimals.copyOf(state.grandTotal);
            info.hasNonFiscalTotal = true;
        }
        if ((flags & 4) > 0) {
            // c numbers only the defined rates consecutively, while the letter comes from the slot
            // index i, so a skipped slot leaves a gap in the letters but not in the numbers.
            for (int i = 0, c = 0; i < state.vatRates.length; ++i) {
                Decimal ratePerc;
                Decimal vatRate;
                boolean taxExempted = false;
                if (state.vatRates[i].compareTo(Decimals.ofInt(101)) == 0) {
                    continue;
                }
                // A rate of 100 marks a tax exempt rate
                if (state.vatRates[i].compareTo(Decimals.ofInt(100)) == 0) {
                    ratePerc = Decimals.ofInt(0);
                    taxExempted = true;
                } else {
                    ratePerc = Decimals.copyOf(state.vatRates[i]);
                }
                // Net is gross divided by 1 plus rate/100: a rate of 23 and an amount of 123.00
                // give a divisor of 1.2300 and a net of 100.00; an exempt slot uses rate 0, so net
                // equals gross.
                vatRate = ratePerc.divide(Decimals.HUNDRED, 4).add(Decimals.ofInt(1));
                info.addFiscalItem(c++, ratePerc, taxExempted, (char) ('A' + i),
                        state.amounts[i].divide(vatRate, 2),
                        state.amounts[i]);
            }
            info.hasFiscalItems = true;
        }
        // Bit 0x10 repeats the same per-rate split on the day's tax amounts from the second
        // response instead of the per-rate amounts.
        if ((flags & 0x10) > 0) {
            for (int i = 0, c = 0; i < state.vatRates.length; ++i) {
                Decimal ratePerc;
                Decimal vatRate;
                boolean taxExempted = false;
                if (state.vatRates[i].compareTo(Decimals.ofInt(101)) == 0) {
                    continue;
                }
                // A rate of 100 marks a tax exempt rate
                if (state.vatRates[i].compareTo(Decimals.ofInt(100)) == 0) {
                    ratePerc = Decimals.ofInt(0);
                    taxExempted = true;
                } else {
                    ratePerc = Decimals.copyOf(state.vatRates[i]);
                }
                vatRate = ratePerc.divide(Decimals.HUNDRED, 4).add(Decimals.ofInt(1));
                info.addNonFiscalItem(c++, ratePerc, taxExempted, (char) ('A' + i),
                        state.vatAmounts[i].divide(vatRate, 2),
                        state.vatAmounts[i]);
            }
            info.hasNonFiscalItems = true;
        }
        // Bit 8 sets surcharge, serial number and mode, where only mode 1 counts as fiscal and any
        // other value as training; the discount, void and gross flags are raised without their
        // values being set here.
        if ((flags & 8) > 0) {
            info.surchargeTotal = state.surchargeTotal;
            info.serialNumber = state.serialNumber;
            info.footer = "";
            info.mode = (state.mode == 1) ? FiscalMode.FISCAL : FiscalMode.TRAINING;

            info.hasSurchargeTotal = true;
            info.hasDiscountTotal = true;
            info.hasVoidTotal = true;
            info.hasGrossTotal = true;
        }
        return info;
    }

    @Override
    protected String decodeText(String str) {
        // Converts the text with TextUtils between UTF8 and MAZOVIA, then applies a regex
        // replacement to the result.
        return TextUtils.convert(str, TextUtils.Charset.UTF8, TextUtils.Charset.MAZOVIA)
                .replaceAll("", "");
    }

    @Override
    protected void showMessage(int n) {
        // Formats n into the command and sends it as text, then pauses 1500 through TextUtils
        // before returning.
        sendText(buildCommand(String.format("", n)));
        TextUtils.pause(1500);
    }

}
