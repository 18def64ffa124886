/*
 * Maps numeric printer error codes to localized messages on top of AbstractPrinter, and switches
 * off both totals trackers as soon as the superclass is built. errorForCode turns a code into an
 * ErrorResult that pairs the looked-up text with a flag telling whether the code was recognised.
 * needsSync answers false.
 */
package fiscal.printer;

import app.logging.Logger;
import app.prefs.Preferences;
import app.serial.SerialPort;

class InnovaMarketPrinter extends AbstractPrinter implements FiscalPrinter {
    public InnovaMarketPrinter(Preferences localModel, Preferences preferences, Logger logger, SerialPort serialPort) {
        super(localModel, preferences, logger, serialPort);
        // Both totals objects are disabled right after super() has run, so they must already exist
        // by then; otherwise these calls throw NullPointerException.
        totals.setEnabled(false);
        lastTotals.setEnabled(false);
    }

    @Override
    protected ErrorMessages errorForCode(int code) {
        // Unknown codes go to the default branch and keep this empty message, so callers must
        // check isKnown rather than whether the message is empty.
        String message = "";
        boolean isValid = true;
        // Known codes are a sparse set from 0x53 to 0x63: 0x57 to 0x59 and 0x61 have no case. For
        // example, 0x61 yields an empty message with isKnown false.
        switch (code) {
            case 0x53:
                message = MessageBundle.getInstance().getText("TFiscalPrinterInnovaMarket492.Nieokreslone_stawki_PTU._Blad_moze_wystapic_z_zasady_tylko_w_trybie_niefiskalnym_gdy_stawki_sa_ustawione_w_trybie_FSK_lub_w_przypadku_zlej_fiskalizacji_uzadzenia.");
                break;
            case 0x54:
                message = MessageBundle.getInstance().getText("TFiscalPrinterInnovaMarket492.Przekroczenie_dopuszczalnej_ilosci_zmian_stawek_PTU_(30)");
                break;
            case 0x55:
                message = MessageBundle.getInstance().getText("TFiscalPrinterInnovaMarket492.Zapelnienie_bazy_towarowej.");
                break;
            case 0x56:
                message = MessageBundle.getInstance().getText("TFiscalPrinterInnovaMarket492.Zapelnienie_Pamieci_Podrecznej_drukarki");
                break;
            case 0x5A:
                message = MessageBundle.getInstance().getText("TFiscalPrinterInnovaMarket492.Operacja_tylko_z_kaucjami_\u2013_nie_mozna_wysylac_towarow");
                break;
            case 0x5B:
                message = MessageBundle.getInstance().getText("TFiscalPrinterInnovaMarket492.Byla_wyslana_forma_platnosci_\u2013_nie_mozna_wysylac_towarow");
                break;
            case 0x5C:
                message = MessageBundle.getInstance().getText("TFiscalPrinterInnovaMarket492.Przepelnienie_bazy_towarowej");
                break;
            case 0x5D:
                message = MessageBundle.getInstance().getText("TFiscalPrinterInnovaMarket492.Blad_anulowania_formy_platnosci");
                break;
            case 0x5E:
                message = MessageBundle.getInstance().getText("TFiscalPrinterInnovaMarket492.Przekroczenie_maksymalnej_kwoty_sprzedazy");
                break;
            case 0x5F:
                message = MessageBundle.getInstance().getText("TFiscalPrinterInnovaMarket492.Drukarka_w_trybie_transakcji_\u2013_operacja_niedozwolona");
                break;
            case 0x60:
                message = MessageBundle.getInstance().getText("TFiscalPrinterInnovaMarket492.Przekroczony_limit_czasu_na_wydruk_paragonu_(15_minut)");
                break;
            case 0x62:
                message = MessageBundle.getInstance().getText("TFiscalPrinterInnovaMarket492.Blokada_sprzedazy_z_powodu_zalozenia_zwory_serwisowej");
                break;
            case 0x63:
                message = MessageBundle.getInstance().getText("TFiscalPrinterInnovaMarket492.Rozkaz_nierozpoznany_lub_tryb_tylko_do_odczytu_lub_wyslano_powtornie_sekwencje_rozpoczecia_transakcji");
                break;
            default:
                isValid = false;
        }
        // A fresh ErrorResult is built on every call, unknown codes included, so the return value
        // is never null.
        return new ErrorResult(message, isValid);
    }

    @Override
    public boolean needsSync() {
        return false;
    }

    /**
     * Immutable pair of message text and recognition flag returned by errorForCode; as a
     * non-static inner class, each instance also holds a reference to its printer.
     */
    private class ErrorResult implements ErrorMessages {
        final String message;
        final boolean valid;

        ErrorResult(String message, boolean valid) {
            this.message = message;
            this.valid = valid;
        }

        @Override
        public String getMessage() {
            return message;
        }

        @Override
        public boolean isKnown() {
            return valid;
        }
    }
}
