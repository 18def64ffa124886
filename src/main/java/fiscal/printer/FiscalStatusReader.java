/*
 * Reads printer status with two requests, as AltStatusReader does, but with a single field layout,
 * then builds a PrinterInfo from the parsed state. parseStatus fills the inherited state and
 * adjusts the rates so that exempt slots hold 100. readStatus calls parseStatus and copies out the
 * sections chosen by the addenda bits. Construction disables both inherited options, and
 * isSimulated reports true.
 */
package fiscal.printer;

import app.decimal.Decimal;
import app.decimal.Decimals;
import app.prefs.Preferences;
import app.serial.SerialPort;
import app.logging.Logger;
import app.util.TextUtils;

class FiscalStatusReader
extends Df1StatusParser
implements FiscalPrinter {

    public FiscalStatusReader(
        Preferences initPrefs, Preferences userPrefs,
        Logger logger,
        SerialPort serial
    ) {
        super(initPrefs, userPrefs, logger, serial);

        // Both inherited options are disabled only after the superclass constructor has finished.
        primaryOption.setEnabled(false);
        secondaryOption.setEnabled(false);
    }

    @Override
    protected void parseStatus() throws PrinterException {

        String field;
        int fields;
        int stockCount;

        try {

            // request 1

            sendCommand("");
            String reply = readReply();

            // Cleared only once a reply has arrived, so a failed read keeps the old state.
            state.clear();

            int size = TextUtils.countTokens(reply, "");

            // calculate number of tax rate fields
            stockCount = (size - 3) / 2 - 1;
            // stockCount is (size - 3) / 2 - 1 whatever the parity; for example, 17 fields give 6.
            // With truncating division, replies of 2, 3 or 4 fields give -1 and raise the error.
            if (stockCount == -1)
                throw new PrinterException(
                    MessageBundle.getInstance().getString("")
                );

            // get field 0
            field = TextUtils.getToken(reply, 0, "");
            state.printerStatus = Integer.valueOf(
                field.replace("","")
            );

            // get fields 1..4
            state.fiscalMode = Integer.valueOf(TextUtils.getToken(reply, 1, ""));
            state.transactionStatus = Integer.valueOf(TextUtils.getToken(reply, 2, ""));
            state.errorStatus = Integer.valueOf(TextUtils.getToken(reply, 3, ""));
            state.printerNumber = Integer.valueOf(TextUtils.getToken(reply, 4, ""));

            // skip field 5

            // get fields 6..8
            state.paperStatus = Integer.valueOf(TextUtils.getToken(reply, 6, ""));
            state.coverStatus = Integer.valueOf(TextUtils.getToken(reply, 7, ""));
            state.memoryStatus = Integer.valueOf(TextUtils.getToken(reply, 8, ""));

            // get fields 9..13(14)
            int zeroCount = 0;
            for (int i = 9; i < 9 + stockCount; i++) {
                state.taxRates[ i - 9 ] = Decimals.parse(
                    TextUtils.getToken(reply, i, "")
                );
                // Counts the rates parsed as zero, for the check after the loop.
                if (state.taxRates[i - 9].compareTo(Decimals.ZERO) == 0)
                    ++zeroCount;
            }

            // When at least two parsed rates are zero and the last one is zero too, that last slot
            // becomes 100 (exempt). The zeroCount test runs first, so with stockCount 0 the index
            // -1 is never read.
            if (zeroCount > 1 &&
                state.taxRates[stockCount - 1].compareTo(Decimals.ZERO) == 0
            )
                state.taxRates[stockCount - 1] = Decimals.valueOf(100);

            // the seventh rate is always exempt
            state.taxRates[6] = Decimals.valueOf(100);

            // The receipt count is read at stockCount + 9, and the post-increment leaves fields
            // one past it, where the totals start. With stockCount 6, the receipt count is field
            // 15 and fields 16 to 22 give seven totals.
            fields = stockCount + 9;

            // get field
            state.receiptCount = Integer.valueOf(
                TextUtils.getToken(reply, fields++, "")
            );

            // get fields
            for (int i = fields; i < stockCount + fields + 1; i++) {
                state.taxTotals[i - fields] = Decimals.parse(
                    TextUtils.getToken(reply, i, "")
                );
            }

            // get field
            size = TextUtils.countTokens(reply, "");
            // The last two fields give the transaction amount and unique number, counted from the
            // end, so they do not depend on stockCount.
            state.transactionAmount = Decimals.parse(
                TextUtils.getToken(reply, size - 2, "")
            );

            state.uniqueNumber = TextUtils.getToken(reply, size - 1, "");

            // A checksummed command answers request 1 before request 2 is sent.
            sendCommand(appendChecksum(""));
            sendCommand("");

            // request 2

            reply = readReply();

            // get field 0
            field = TextUtils.getToken(reply, 0, "");
            // The report count is parsed from field 0, starting two characters after the position
            // indexOf returns.
            state.reportCount = Integer.valueOf(
                field.substring(
                    field.indexOf("") + 2, field.length()
                )
            );

            // get fields 1..7
            for (int i = 1; i <= 7; ++i) {
                // Seven daily totals, fields 1 to 7, fill dailyTaxTotals[0..6].
                state.dailyTaxTotals[i - 1] = Decimals.parse(
                    TextUtils.getToken(reply, i, "")
                );
            }

            sendCommand(appendChecksum(""));

        } catch (NumberFormatException x) {
            throw new PrinterException(x.getMessage(), x);
        }

        return;
    }

    /**
     * Calls parseStatus, counts the rates not equal to 101 to size the PrinterInfo, and adds one
     * section per addenda bit: 1 counts, 2 transaction amount, 4 tax totals, 16 daily tax totals,
     * 8 identity and fiscal mode. Because parseStatus forces taxRates[6] to 100, that slot is
     * always reported as exempt with letter 'G'.
     */
    @Override
    public Capabilities readStatus(int addenda) throws PrinterException {

        Decimal totalTax = Decimals.valueOf(0);
        Decimal totalNet = Decimals.valueOf(0);
        Decimal totalDue = Decimals.valueOf(0);

        // read status
        parseStatus();

        // count rates in use
        int nTaxableItems = 0;
        for (Decimal s : state.taxRates) {
            if (s.compareTo(Decimals.valueOf(101)) != 0)
                ++nTaxableItems;
        }

        // create printer status
        PrinterInfo status = new PrinterInfo(nTaxableItems, "");

        if ((addenda & 1) > 0) {
            status.receiptCount = state.receiptCount;
            status.hasReceiptCount = true;

            status.reportCount = state.reportCount;
            status.hasReportCount = true;
        }

        if ((addenda & 2) > 0) {
            // transaction amounts
            status.transactionAmount = Decimals.copyOf(state.transactionAmount);
            status.hasTransactionAmount = true;
        }

        if ((addenda & 4) > 0) {

            // nn fills PrinterInfo slots one after another, while the letter follows n, so a
            // skipped rate leaves a gap in the letters but not in the slots.
            int nn = 0;
            for (int n = 0; n < state.taxRates.length; n++) {

                // skip rates not in use
                if (state.taxRates[n].compareTo(Decimals.valueOf(101)) != 0) {

                    Decimal taxAmount;
                    
                    char aliqoutLetter = (char) (n + 65);
                    boolean exempt;
                    // Exempt rates pass 0 as the rate, so the ratio is 1 and the divided total
                    // equals the stored one.
                    if (state.taxRates[n].compareTo(Decimals.valueOf(100)) == 0) {
                        // exempt
                        exempt = true;
                        taxAmount = Decimals.valueOf(0);
                    }
                    else {
                        exempt = false;
                        taxAmount = Decimals.copyOf(state.taxRates[n]);
                    }

                    // ratio = rate / 100 + 1
                    Decimal ratio = taxAmount;
                    ratio = ratio.divide(Decimals.HUNDRED, 4);
                    ratio = ratio.add(Decimals.valueOf(1));

                    // Example: a rate of 8 gives a ratio of 0.08 + 1 = 1.08, so a stored total of
                    // 108.00 is passed together with 100.00 from the division.
                    status.setTaxTotal(nn, taxAmount, exempt, aliqoutLetter, state.taxTotals[n].divide(ratio, 2), state.taxTotals[n]);
                    ++nn;
                }
            }

            status.hasTaxTotals = true;
        }

        if ((addenda & 16) > 0) {

            // Uses the same mapping as the tax-total block, with values from the daily totals read
            // in request 2.
            int nn = 0;
            for (int n = 0; n < state.taxRates.length; n++) {

                // skip rates not in use
                if (state.taxRates[n].compareTo(Decimals.valueOf(101)) != 0) {

                    Decimal taxAmount;

                    char aliqoutLetter = (char) (n + 65);
                    boolean exempt;
                    if (state.taxRates[n].compareTo(Decimals.valueOf(100)) == 0) {
                        // exempt
                        exempt = true;
                        taxAmount = Decimals.valueOf(0);
                    }
                    else {
                        exempt = false;
                        taxAmount = Decimals.copyOf(state.taxRates[n]);
                    }

                    // ratio = rate / 100 + 1
                    Decimal ratio = taxAmount;
                    ratio = ratio.divide(Decimals.HUNDRED, 4);
                    ratio = ratio.add(Decimals.valueOf(1));

                    status.setDailyTaxTotal(nn, taxAmount, exempt, aliqoutLetter, state.dailyTaxTotals[n].divide(ratio, 2), state.dailyTaxTotals[n]);
                    ++nn;
                }
            }

            status.hasDailyTaxTotals = true;
        }

        if ((addenda & 8) > 0) {
            status.printerNumber = state.printerNumber;
            status.uniqueNumber = state.uniqueNumber;
            status.description = "";
            // fiscalMode 1 maps to FISCAL; every other value maps to TRAINING.
            status.fiscalMode = state.fiscalMode == 1 ? FiscalMode.FISCAL : FiscalMode.TRAINING;

            status.hasPrinterNumber = true;
            status.hasUniqueNumber = true;
            status.hasDescription = true;
            status.hasFiscalMode = true;
        }

        return status;
    }

    /**
     * Always returns true.
     */
    @Override
    public boolean isSimulated() { return (true); }
}
