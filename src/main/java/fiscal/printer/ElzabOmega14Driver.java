/*
 * Drives a fiscal printer over a serial link with single-byte commands, each sent after an escape
 * byte. readResponse sends through sendCommand, which checks the printer status and waits for a
 * one-byte acknowledgement through checkAck before any payload goes out; checkPrinterStatus polls
 * two status bytes until the printer is free or an error is thrown. ensureConnected opens the port
 * on first use and calls initialize, which syncs the clock and loads the seven VAT slots in
 * vatRates that readTotals needs. clockSource marks an open receipt, and clearTransaction resets
 * it after a confirmed cancel.
 */
package fiscal.printer;

import app.datetime.CalendarDate;
import app.datetime.DateException;
import app.datetime.DateUtils;
import app.decimal.Decimal;
import app.decimal.Decimals;
import app.logging.Logger;
import app.prefs.Preferences;
import app.serial.ResponseCode;
import app.serial.SerialPort;
import app.serial.SerialPortException;
import app.util.BitSet;
import app.util.TextUtils;
import java.text.ParseException;
import java.util.logging.Level;

class ElzabOmega14Driver extends BasePrinter implements FiscalPrinter {

    /**
     * Ten seconds in milliseconds; ensureConnected sets the same value as a literal.
     */
    final protected int portTimeout = 10000;
    /**
     * Seven raw VAT slot values, one per tax letter starting at 'A'; 32768 marks a slot that
     * readTotals skips, and 16384 marks a zero rate.
     */
    protected int [] vatRates;

    /**
     * Stored in clockSource while a receipt is open; cancelReceipt compares receiptNumber with the
     * printer's counter minus one.
     */
    protected class ReceiptState implements ReceiptTrailerMarker {
        int receiptNumber;
    }

    /**
     * Set before the work in initialize runs, so that nested calls reaching ensureConnected during
     * initialization return at once.
     */
    private boolean initialized = false;

    ElzabOmega14Driver(Preferences settings, Preferences logToFile, Logger logger, SerialPort serialPort) {
        super(settings, logToFile, logger, serialPort);

        // Every slot starts at 32768, so until readVatRates succeeds readTotals counts no rates
        // and adds no fiscal items.
        vatRates = new int[7];
        for (int i = 0; i < vatRates.length; ++i) {
            vatRates[i] = 32768;
        }
    }

    protected void readVatRates() throws PrinterException {
        // The reply holds 7 two-byte values; bytesToInt reads the first byte of each pair as the
        // high byte, so bytes 0x08 and 0xFC give 2300.
        byte res[] = readResponse(0xd1, "", 14);
        for (int i = 0; i < 7; i++) {
            vatRates[i] = bytesToInt(res[i*2], res[i*2+1]);
        }
    }

    /**
     * Called only after the printer acknowledges a cancel, so isReceiptOpen reports false
     * afterwards.
     */
    protected void clearTransaction() {
        clockSource = null;
        totals.clear();
        lastTotals.clear();
    }

    /**
     * Writes ESC plus the command byte, optionally waits for the acknowledgement, then sends the
     * payload. A status check comes first when wait_for_ack is set, so a busy or faulty printer
     * fails before anything is written. Payloads of 120 characters or more go in 120-character
     * chunks with a 120 ms pause after each; 250 characters become chunks of 120, 120 and 10.
     * Returns false only when checkAck returns false. Serial errors become an IO_ERROR with code
     * 0.
     */
    protected boolean sendCommand(int command, String data, boolean wait_for_ack, boolean read_status, boolean keep_sco_flag, boolean ignore_errors) throws PrinterException {
        ensureConnected();
        try
        {
            if (wait_for_ack) {
                checkPrinterStatus(false, false);
            }

            String c = String.format("\033%c", (char)command);
            log("PC:", c, describeCommand(command),1);
            settings.configure(c, true);
            if (wait_for_ack && !checkAck()) {
                return false;
            }

            if (data.length() != 0) {
                log("PC:", data, "", 0);
                if (data.length() < 120) {
                    settings.configure(data, true);
                } else {
                    for (int s = 0; s < data.length(); s+=120) {
                        int e = s + 120;
                        if (e > data.length()) {
                            e = data.length();
                        }
                        settings.configure(data.substring(s, e), true);
                        TextUtils.sleep(120);
                    }
                }
            }

            if (read_status) {
                // keep_sco_flag is passed through so that bit 5 of the first status byte can
                // survive into the error check.
                checkPrinterStatus(keep_sco_flag, false);
            }

        } catch (SerialPortException e) {
            throw new PrinterException(MessageBundle.getInstance().getText("TFiscalPrinterOmega14.Blad_komunikcji_z_drukarka"), createError(PrinterException.ErrorType.IO_ERROR, 0), e);
        }
        return true;
    }

    /**
     * Sends the command with acknowledgement and then reads exactly lenResponse bytes. The buffer
     * is returned only when settings.available() equals lenResponse afterwards; otherwise it tries
     * once more and then throws. A serial exception ends the loop at once, without a second
     * attempt.
     */
    protected byte[] readResponse(int command, String data, int lenResponse) throws PrinterException {
        ensureConnected();
        for (int retries = 0; retries < 2; ++retries) {
            try
            {
                // wait_for_ack is true, so each attempt also runs a full status check before the
                // command goes out.
                sendCommand(command, data, true, false, false, false);
                byte buf[] = settings.readBytes(lenResponse);
                String in = new String(buf, 0);
                log("DF:", in, "",0);

                if (settings.available() == lenResponse) {
                    return buf;
                }

            } catch (SerialPortException e) {
                throw new PrinterException(MessageBundle.getInstance().getText("TFiscalPrinterOmega14.Blad_komunikcji_z_drukarka"), createError(PrinterException.ErrorType.IO_ERROR, 0));
            }
        }
        throw new PrinterException(MessageBundle.getInstance().getText("TFiscalPrinterOmega14.Bledne_odpowiedzi_drukarki"), createError(PrinterException.ErrorType.IO_ERROR, 0));
    }

    /**
     * Called right after each single-byte read, so an empty receive buffer is reported as a
     * printer that did not answer.
     */
    protected void ensurePrinterResponded() throws PrinterException {
        if (settings.available() == 0) {
            logLine("DF:", MessageBundle.getInstance().getText("TFiscalPrinterOmega14.drukarka_nie_odpowiada"), 0);
            throw new PrinterException(MessageBundle.getInstance().getText("TFiscalPrinterOmega14.Drukarka_nie_odpowiada"), createError(PrinterException.ErrorType.IO_ERROR, 0));
        }
    }

    @Override
    public void closeConnection() {
        if (settings != null) {
            settings.close();
        }
    }

    @Override
    public CalendarDate getPrinterTime() throws PrinterException {
        // Each of the 12 reply bytes is one decimal digit; pairs give year (plus 2000), month,
        // day, hour, minute and second, so digits 1 and 7 at positions 6 and 7 give hour 17.
        byte res[] = readResponse(0x40, "", 12);
        int s = res[11] + res[10]*10;
        int m = res[9] + res[8]*10;
        int h = res[7] + res[6]*10;
        int d = res[5] + res[4]*10;
        int y = res[1] + 2000 + res[0]*10;
        int M = res[3] + res[2]*10;
        try {
            return DateUtils.createDateTime(y, M, d, h, m, s);
        } catch (DateException e) {
            throw new PrinterException(e.getMessage(), e);
        }
    }

    @Override
    protected PrinterException.ErrorDetail createError(PrinterException.ErrorType errorType, int errorCode) {
        String errortText = MessageBundle.getInstance().getText("TFiscalPrinterOmega14.nieznany_blad_przeslany_przez_drukarke");
        String et[] = {MessageBundle.getInstance().getText("TFiscalPrinterOmega14.(brak_szczegolow)"), MessageBundle.getInstance().getText("TFiscalPrinterOmega14.Wydruk_paraognu_zostal_anulowany_na_drukarce_fiskalnej")};

        if (getErrorDetail(errorCode).isKnown()) {
            errortText = getErrorDetail(errorCode).getDescription();
        } else if (errorCode < 2) {
            errortText = et[errorCode];
        }

        logLine("DF:", "### errno: " + String.format("%03d ", errorCode) + "(" + errortText + ")", 0);
        return new NamedValue(errorType, errorCode, errortText);
    }

    @Override
    public FiscalPrinter.ReceiptFormat readTotals(int mask) throws PrinterException {
        initialize();

        int vat_rates = 0;
        // Counts only slots that hold a real value, so the rate count excludes 32768 placeholders.
        for (int r: vatRates) {
            if (r != 32768) {
                vat_rates++;
            }
        }
        PrinterInfo r = new PrinterInfo(vat_rates, "Elzab Omega 1.4");

        if ((mask & 1) != 0) {
            byte res[] = readResponse(0x66, "", 2);
            // These two-byte replies have the low byte first, so the bytes are swapped before
            // bytesToInt.
            r.netTotal = bytesToInt(res[1], res[0]);
            r.hasNetTotal = true;
        }

        if ((mask & 32) != 0) {
            byte res[] = readResponse(0xd9, "", 2);
            r.voidTotal = bytesToInt(res[1], res[0]);
            r.hasVoidTotal = true;
        }

        if ((mask & 8) != 0) {
            byte res[] = readResponse(0x71, "", 11);
            r.serialNumber = new String(res, 0);
            r.hasSerialNumber = true;

            res = readResponse(0xff, "", 1);
            // The single firmware byte is shown as two hex digits, so 0x1A becomes "1A".
            r.firmwareVersion = String.format("%02X", res[0]);
            r.hasFirmwareVersion = true;
        }

        if ((mask & 4) != 0) {
            byte temp[] = new byte[5];
            // Seven 5-byte little-endian counters in hundredths, one per VAT slot.
            byte res[] = readResponse(0xda, "", 7*5);
            for (int j = 0, j2 = 0; j < 7; ++j) {
                for (int i = 0; i < 5; i++) {
                    temp[i] = res[j*5 + i];
                }

                Decimal nv = bytesToNumber(temp);
                // Converts hundredths to units: a counter of 12300 gives 123.00.
                nv = nv.divide(Decimals.HUNDRED, 2);
                Decimal ratev = null;
                boolean ratef = true;
                if (vatRates[j] == 16384) {
                    ratev = Decimals.ZERO;
                } else if (vatRates[j] == 32768) {
                    continue;
                } else {
                    ratev = Decimals.fromInt(vatRates[j]);
                    ratev = ratev.divide(Decimals.HUNDRED, 2);
                    ratef = false;
                }
                // Takes the tax share of a gross amount out of it: with a rate of 23.00 and nv
                // 123.00, 123.00*23.00/123.00 = 23.00, leaving 100.00. A zero rate leaves nv
                // unchanged.
                Decimal nv_z_vat = nv.subtract(nv.multiply(ratev).divide(Decimals.HUNDRED.add(ratev), 2));
                // j2 counts only the slots that were kept, so item indices stay contiguous while
                // the letter still follows the slot position.
                r.addFiscalItem(j2++, ratev, ratef, (char)(j + 'A'), nv_z_vat, nv);
            }
            r.hasVatRates = true;
        }

        return r;
    }

    @Override
    public void setPrinterTime(CalendarDate t) throws PrinterException {
        CalendarDate pt = getPrinterTime();
        long tpt = pt.toGregorianCalendar().getTimeInMillis();
        long ttt = t.toGregorianCalendar().getTimeInMillis();
        tpt = ttt - tpt;
        boolean add = true;
        if (tpt < 0) {
            add = false;
            tpt *= -1;
        }
        tpt /= 60000;
        if (tpt > 60) {
            tpt = 60;
        }
        int czas_zmian_T = (int)tpt / 10;
        int czas_zmian_J = (int)tpt % 10;

        String q = String.format("%c%c%c", (char)(add ? 1 : 0), czas_zmian_T, czas_zmian_J);
        if (!sendCommand(0x36, q, true, true, false, false)) {
            throw new PrinterException(MessageBundle.getInstance().getText("TFiscalPrinterOmega14.Drukarka_nie_zezwala_na_zmiane_czasu._Sprawdz,_czy_wykonano_raport_dobowy_itp."));
        }
        logger.log(Level.INFO, MessageBundle.getInstance().getText("TFiscalPrinterOmega14.Skorygowano_czas_na_drukarce_fiskalnej"));
    }

    /**
     * Refuses to cancel when the stored receipt number equals the printer's counter minus one. If
     * the counter cannot be read, ln stays -1 and the comparison is made against -2. After the
     * cancel, status errors are swallowed so the cancel itself is not reported as failed.
     */
    public void cancelReceipt() throws PrinterException {
        if (clockSource != null) {
            int ln = -1;
            try {
                ln = readTotals(1).getLineCount();
            } catch (Exception e) {
                logLine("", MessageBundle.getInstance().getText("TFiscalPrinterOmega14.Blad_podczas_proby_odczytu_numeru_paragonu") , 0);
            }
            if (((ReceiptState)clockSource).receiptNumber == ln - 1) {
                logLine("", MessageBundle.getInstance().getText("TFiscalPrinterOmega14.###_proba_anulacji_na_drukarce_paragonu_wczesniej_wydrukowanego") , 0);
                throw new PrinterException(MessageBundle.getInstance().getText("TFiscalPrinterOmega14.Tego_paragonu_nie_mozna_juz_anulowac._Zostal_juz_poprawnie_wydrukowany_na_drukarce._Ten_paragon_nalezy_ZAPISAC."), createError(PrinterException.ErrorType.TRANSACTION_ERROR, 0));
            }
        }
        sendCancelCommand();
        try {
            checkPrinterStatus(false, false);
        } catch (PrinterException e) {
        }
    }

    /**
     * wait_for_ack is false because the reply byte is read here. This also lets checkPrinterStatus
     * call it without running another status check. Only an acknowledgement (6) clears the
     * transaction, and a serial error is ignored.
     */
    public void sendCancelCommand() throws PrinterException {
        sendCommand(0x23, "", false, false, false, false);
        try
        {
            byte errdf_byte = settings.get();
            ensurePrinterResponded();
            log("DF:", "", ResponseCode.describe(errdf_byte), 0);

            if (errdf_byte == 6) {
                clearTransaction();
            }
        } catch (SerialPortException e) {
        }
    }

    /**
     * Polls status bytes 0x94 and 0x95 in a loop, sleeping 200 ms before every pass after the
     * first. The bytes are written directly rather than through sendCommand, which would start
     * another status check. The loop returns only when bits 1, 6 and 0 of the second byte are all
     * clear.
     */
    protected void checkPrinterStatus(boolean keep_sco_flag, boolean ignore_erros) throws PrinterException {
        BitSet ds = new BitSet(new String[] {
            MessageBundle.getInstance().getText("TFiscalPrinterOmega14.BRAK_PAM"),
            MessageBundle.getInstance().getText("TFiscalPrinterOmega14.DOK"),
            MessageBundle.getInstance().getText("TFiscalPrinterOmega14.FISKALNE<30"),
            MessageBundle.getInstance().getText("TFiscalPrinterOmega14.WYKONAJ_FISKALNY"),
            MessageBundle.getInstance().getText("TFiscalPrinterOmega14.BLAD_CMOS"),
            MessageBundle.getInstance().getText("TFiscalPrinterOmega14.BLAD_PTU"),
            MessageBundle.getInstance().getText("TFiscalPrinterOmega14.BRAK_WYSWIETLACZA"),
            MessageBundle.getInstance().getText("TFiscalPrinterOmega14.BRAK_DRUKARKI")
        }, 0);
        BitSet ps = new BitSet(new String[] {
            MessageBundle.getInstance().getText("TFiscalPrinterOmega14.BUF"),
            MessageBundle.getInstance().getText("TFiscalPrinterOmega14.BRAK_PAPIERU"),
            MessageBundle.getInstance().getText("TFiscalPrinterOmega14.AWARIA_DRUKARKI"),
            MessageBundle.getInstance().getText("TFiscalPrinterOmega14.ZA_NISKIE_NAP_AKKU"),
            MessageBundle.getInstance().getText("TFiscalPrinterOmega14.PARAGON_ANULOWANY"),
            MessageBundle.getInstance().getText("TFiscalPrinterOmega14.<1kB_PAM_PARAGONU"),
            MessageBundle.getInstance().getText("TFiscalPrinterOmega14.WYDRUK_ZATRZYMANY_BRAK_PAPIERU"),
            MessageBundle.getInstance().getText("TFiscalPrinterOmega14.BRAK_KOM_Z_KONTR_DRUKARKI")
        }, 0);
        ensureConnected();
        try
        {
            boolean printerFail = false;
            boolean pen_anulowano;
            boolean stra_zakonczenia_fiskalnego;
            boolean stra_braku_wydruku;

            while (true) {

                if (printerFail) {
                    TextUtils.sleep(200);
                }
                printerFail = true;

                String q = String.format("%c%c", 27, 0x94);
                log("PC:", q, describeCommand(0x94),0);
                settings.configure(q, true);
                ds.setByte(settings.get());
                ensurePrinterResponded();
                log("DF:", "", ds.toString(),0);
                q = "\033\225";
                log("PC:", q, describeCommand(0x95),0);
                settings.configure(q, true);
                ps.setByte(settings.get());
                ensurePrinterResponded();
                log("DF:", "", ps.toString(),0);
                // While bit 1 stays set the user is asked to fix the paper every second and the
                // loop repeats. In scoMode it throws instead.
                if (ps.get(1)) {
                    logLine("PC:", MessageBundle.getInstance().getText("TFiscalPrinterOmega14.(okienko_SPRAWDZ_PAPIER)"), 0);
                    callback.logError(MessageBundle.getInstance().getText("TFiscalPrinterOmega14.SPRAWDZ_PAPIEROdblokuj_papier_i_nacisnij_ENTER_na_drukarce."));
                    TextUtils.sleep(1000);

                    if (scoMode) {
                        throw new PrinterException(MessageBundle.getInstance().getText("TFiscalPrinterOmega14.SPRAWDZ_PAPIEROdblokuj_papier_i_nacisnij_ENTER_na_drukarce."));
                    }
                } else {
                    // Combines first-byte bit 1 with second-byte bits 0 and 6; the listed patterns
                    // trigger a cancel followed by command 42 (0x2A).
                    q = String.format("%c%c%c", ds.get(1)?'1':'0', ps.get(0)?'1':'0', ps.get(6)?'1':'0');
                    if (q.equals("011") || q.equals("100") || q.equals("111")) {
                        // anuluj paragon i wznow wydruk
                        sendCancelCommand();
                        // Sent without waiting for the acknowledgement, because the reply byte is
                        // read just below.
                        sendCommand(42, "", false, false, false, false);
                        try
                        {
                            byte errdf_byte = settings.get();
                            ensurePrinterResponded();
                            log("DF:", "", ResponseCode.describe(errdf_byte), 0);
                        } catch (SerialPortException e){
                            // brak odpowiedzi nie przerywa sprawdzania statusu
                        }
                    }

                    int statusByte = 0;
                    try {
                        // Clearing bits 5 and 3 before masking keeps them out of statusByte unless
                        // the caller asks to keep them.
                        if (!keep_sco_flag) {
                            ds.clear(5);
                        }
                        if (!ignore_erros) {
                            ds.clear(3);
                        }
                        // Both bytes are filtered with fixed masks parsed by BitSet; any remaining
                        // bit becomes a TRANSACTION_ERROR.
                        statusByte = ds.toInt() & new BitSet("11111001").toInt();
                        statusByte += ps.toInt() & new BitSet("10101100").toInt();
                    } catch (ParseException e) {
                        // zostaja bity policzone do tej pory
                    }

                    if (statusByte != 0) {
                        PrinterException.ErrorDetail ed = createStatusError(PrinterException.ErrorType.TRANSACTION_ERROR, ds, ps);
                        throw new PrinterException(MessageBundle.getInstance().getText("TFiscalPrinterOmega14.Drukarka_zwrocila_bledy"), ed);
                    }
                }
                pen_anulowano = ps.get(1);
                stra_zakonczenia_fiskalnego = ps.get(6);
                stra_braku_wydruku = ps.get(0);

                if (!pen_anulowano && !stra_zakonczenia_fiskalnego && !stra_braku_wydruku) {
                    return;
                }

            }
        } catch (SerialPortException e) {
            throw new PrinterException(MessageBundle.getInstance().getText("TFiscalPrinterOmega14.Blad_komunikcji_z_drukarka"), createError(PrinterException.ErrorType.IO_ERROR, 0));
        }
    }

    /**
     * Converts the text to LATINII and replaces every character outside 0x20 to 0xFF, except LF
     * and CR, with '_', so a tab becomes '_'.
     */
    protected String toPrinterText(String text) {
        String r = TextUtils.convertEncoding(text, TextUtils.Charset.UTF8, TextUtils.Charset.LATINII);
        r = r.replaceAll("[^\\x20-\\xFF^\\x0A^\\x0D]", "_");
        return r;
    }

    /**
     * Logs each character's byte as two hex digits followed by the comment, so ESC and 0x40 log as
     * "1B 40 ".
     */
    protected void log(String p, String data, String comment, int lcomment) {
        String dh = "";
        byte[] dl = TextUtils.toBytes(data);
        for (int i = 0; i < data.length(); ++i) {
            dh += String.format("%02X ", dl[i]);
        }

        super.logLine(p, dh + comment, lcomment);
    }

    /**
     * Reads one reply byte. NAK (0x15) and any byte other than ACK (6) both run a status check,
     * which may throw a more specific error, and then throw a rejection. The method therefore
     * never returns false.
     */
    protected boolean checkAck() throws PrinterException {
        byte errdf_byte = settings.get();
        ensurePrinterResponded();
        log("DF:", "", ResponseCode.describe(errdf_byte), 0);

        if (errdf_byte == 0x15) {
            checkPrinterStatus(false, false);
            logger.log(Level.WARNING, MessageBundle.getInstance().getText("TFiscalPrinterOmega14.Drukarka_zwrocila_NAK,_lecz_brak_kodu_bledu"));
            throw new PrinterException(MessageBundle.getInstance().getText("TFiscalPrinterOmega14.Rozkaz_odrzucony_Sprawdz_drukare"));
        } else if (errdf_byte != 6) {
            checkPrinterStatus(false, false);
            logger.log(Level.WARNING, "Drukarka nie potwierdzi\u0142a rozkazu");
            throw new PrinterException(MessageBundle.getInstance().getText("TFiscalPrinterOmega14.Rozkaz_odrzucony_Sprawdz_drukare"));
        }

        return true;
    }

    /**
     * Bit 5 of the first byte selects a fixed message about the item's VAT rate; otherwise both
     * bit sets are listed. The code puts the second byte in the high half, so values 3 and 2 give
     * 515.
     */
    protected PrinterException.ErrorDetail createStatusError(PrinterException.ErrorType errorType, BitSet ds, BitSet ds2) {
        String errortText;
        if (ds.get(5)) {
            errortText = MessageBundle.getInstance().getText("TFiscalPrinterOmega14.Nieprawidlowa_stawka_VAT_towaru._Zmien_stawke_lub_nazwe_temu_towarowi.");
        } else {
            errortText = ds.toString() + "," + ds2.toString();
        }
        return new NamedValue(errorType, ds.toInt() + ds2.toInt()*256, errortText);
    }

    /**
     * Only labels commands in the log; codes sharing a case share a text, and unknown codes give
     * "???". The result is wrapped in parentheses.
     */
    protected String describeCommand(int command) {
        String p;
        switch (command) {
            case 0x05:
            case 0x06:
                p = MessageBundle.getInstance().getText("TFiscalPrinterOmega14.sprzedaz_towaru");
                break;
            case 0x07:
                p = MessageBundle.getInstance().getText("TFiscalPrinterOmega14.koniec_linii_sprzedazy");
                break;
            case 0x09:
                p = MessageBundle.getInstance().getText("TFiscalPrinterOmega14.drukuj_dodatkowe_linie");
                break;
            case 0x17:
                p = MessageBundle.getInstance().getText("TFiscalPrinterOmega14.sprzedaz/zwrot/storno_opakowania");
                break;
            case 0x21:
                p = MessageBundle.getInstance().getText("TFiscalPrinterOmega14.rozpoczecie_transakcji");
                break;
            case 0x23:
                p = MessageBundle.getInstance().getText("TFiscalPrinterOmega14.anulowanie_paragonu");
                break;
            case 0x24:
                p = MessageBundle.getInstance().getText("TFiscalPrinterOmega14.rozkaz_dokonczenia_wydruku");
                break;
            case 0x25:
                p = MessageBundle.getInstance().getText("TFiscalPrinterOmega14.raport_fiskalny");
                break;
            case 0x2A:
                p = MessageBundle.getInstance().getText("TFiscalPrinterOmega14.wznowienie_wydruku");
                break;
            case 0x2F:
                p = MessageBundle.getInstance().getText("TFiscalPrinterOmega14.odczyt_logo");
                break;
            case 0x35:
                p = MessageBundle.getInstance().getText("TFiscalPrinterOmega14.odczyt_daty/czasu");
                break;
            case 0x36:
                p = MessageBundle.getInstance().getText("TFiscalPrinterOmega14.programowanie_daty/czasu");
                break;
            case 0x40:
                p = MessageBundle.getInstance().getText("TFiscalPrinterOmega14.odczyt_czasu");
                break;
            case 0x43:
                p = MessageBundle.getInstance().getText("TFiscalPrinterOmega14.logowanie_kasjera");
                break;
            case 0x4B:
                p = "NIP klienta";
                break;
            case 0x4D:
                p = MessageBundle.getInstance().getText("TFiscalPrinterOmega14.rozpoczecie_faktury_(20_znakow_numeru)");
                break;
            case 0x4E:
                p = MessageBundle.getInstance().getText("TFiscalPrinterOmega14.dane_kontrahenta_(6x240_znakow)");
                break;
            case 0x4F:
                p = MessageBundle.getInstance().getText("TFiscalPrinterOmega14.NIP_kontrahneta_(13_znakow)");
                break;
            case 0x50:
            case 0x90:
                p = MessageBundle.getInstance().getText("TFiscalPrinterOmega14.odczyt_przyczyny_uniewaznienia_paragonu");
                break;
            case 0x54:
            case 0x94:
                p = MessageBundle.getInstance().getText("TFiscalPrinterOmega14.odcz._bity_1");
                break;
            case 0x55:
            case 0x95:
                p = MessageBundle.getInstance().getText("TFiscalPrinterOmega14.odcz._bity_2");
                break;
            case 0x56:
            case 0x96:
                p = MessageBundle.getInstance().getText("TFiscalPrinterOmega14.odcz._bity_3");
                break;
            case 0x57:
                p = MessageBundle.getInstance().getText("TFiscalPrinterOmega14.otwarcie_szuflady_1");
                break;
            case 0x5F:
            case 0x9F:
                p = MessageBundle.getInstance().getText("TFiscalPrinterOmega14.odcz._bity_4");
                break;
            case 0x65:
            case 0x71:
                p = MessageBundle.getInstance().getText("TFiscalPrinterOmega14.odczytaj_nr_unikatowy");
                break;
            case 0x66:
                p = MessageBundle.getInstance().getText("TFiscalPrinterOmega14.odczytaj_il._paragonow");
                break;
            case 0x73:
                p = MessageBundle.getInstance().getText("TFiscalPrinterOmega14.wydruk_formatowany");
                break;
            case 0x80:
                p = MessageBundle.getInstance().getText("TFiscalPrinterOmega14.wywietl_sume");
                break;
            case 0x81:
                p = MessageBundle.getInstance().getText("TFiscalPrinterOmega14.forma_platnosci");
                break;
            case 0x82:
                p = MessageBundle.getInstance().getText("TFiscalPrinterOmega14.reszta");
                break;
            case 0xD1:
                p = MessageBundle.getInstance().getText("TFiscalPrinterOmega14.odczytaj_stawki_VAT");
                break;
            case 0xD9:
                p = MessageBundle.getInstance().getText("TFiscalPrinterOmega14.odczytaj_il._rap._fisk.");
                break;
            case 0xDA:
                p = MessageBundle.getInstance().getText("TFiscalPrinterOmega14.odczytaj_totalizery");
                break;
            case 0xF3:
                p = MessageBundle.getInstance().getText("TFiscalPrinterOmega14.odczyt._bity_5");
                break;
            case 0xFF:
                p = MessageBundle.getInstance().getText("TFiscalPrinterOmega14.odczytaj_wer._firmware");
                break;
            default:
                p = "???";
        }
        return "(" + p + ")";
    }

    /**
     * Every describer returned here reports no known code and an empty description, so createError
     * falls back to its own texts.
     */
    protected PrinterState.ErrorDescriber getErrorDetail(int errorCode) {
        return new PrinterState.ErrorDescriber() {

            @Override
            public boolean isKnown() {
                return false;
            }

            @Override
            public String getDescription() {
                return "";
            }
        };
    }

    /**
     * A clock sync failure is only logged, with the detail text when present. A VAT read failure
     * resets initialized and rethrows, so the next call to initialize tries again.
     */
    public void initialize() throws PrinterException {
        if (initialized) {
            return;
        }
        initialized = true;
        try {
            syncClock(false);
        } catch (PrinterException e) {
            PrinterException.ErrorDetail ed = e.getDetail();
            String t = null;
            if (ed != null) {
                t = e.getDetail().getText();
            } else {
                t = e.getMessage();
            }
            logger.logThrowable(Level.WARNING, t, e);
        }

        try {
            readVatRates();
        } catch (PrinterException e) {
            initialized = false;
            throw e;
        }
    }

    public boolean isReceiptOpen() throws PrinterException {
        return clockSource != null;
    }

    /**
     * Returns at once while settings is active. A port containing ':' is passed to
     * settings.writeString; any other port is opened at 9600 baud, 8 data bits, even parity and 1
     * stop bit. Open failures become OPERATION_NOT_POSSIBLE.
     */
    protected void ensureConnected() throws PrinterException {
        if (settings.isActive()) {
            return;
        }
        try {
            if (port.contains(":")) {
                settings.writeString(port);
            } else {
                settings.open(port, SerialPort.BaudRate.BR__9600, SerialPort.DataBits.DATABITS_8, SerialPort.StopBits.STOPBITS_1, SerialPort.Parity.PARITY_EVEN);
            }
            settings.setTimeout(10000);

        } catch (SerialPortException e) {
            throw new PrinterException((MessageBundle.getInstance().getText("TFiscalPrinterOmega14.Blad_otwarcia_portu_komunikacyjnego")), createError(PrinterException.ErrorType.OPERATION_NOT_POSSIBLE, 0));
        }

        if (clockSource == null && isReceiptOpen()) {
            cancelReceipt();
        }

        if (!initialized) {
            initialize();
        }
    }

    /**
     * Big-endian: the bytes 0x01 and 0x2C give 256 + 44 = 300. Masking with 0xff keeps bytes above
     * 127 positive.
     */
    protected int bytesToInt(byte b1, byte b2) {
        return (b1 & 0xff)*256 + (b2 & 0xff);
    }

    /**
     * Little-endian over up to five bytes, computed in long, so 0x10, 0x27, 0, 0, 0 gives 16 +
     * 39*256 = 10000. Bytes beyond the fifth reuse the last multiplier.
     */
    protected Decimal bytesToNumber(byte [] b) {
        long n = 0;
        long x = 0;
        for (int i = 0; i < b.length; ++i) {
            switch (i) {
                case 0:
                    x = 1;
                    break;
                case 1:
                    x = 256;
                    break;
                case 2:
                    x = 256*256;
                    break;
                case 3:
                    x = 256*256*256;
                    break;
                case 4:
                    x = 256L*256*256*256;
                    break;
            }
            n += (b[i] & 0xff)*x;
        }
        return Decimals.fromLong(n);
    }

}
