/*
 * Sends a status request, reads the reply line and spreads its fields into the shared status
 * object, sizing the tax-rate and totals sections from the number of slash characters in the line.
 * It also turns numeric printer error codes into message-bundle texts, wrapped in an ErrorInfo
 * that tells whether the code was recognised. It extends clock synchronisation with one more
 * command after the inherited steps. parseStatus has to run before code that reads status, since
 * it clears and refills that object; the rate and total arrays are filled by index, so they must
 * be long enough for the counts taken from the line.
 */
package fiscal.printer;

import app.decimal.Decimal;
import app.decimal.Decimals;
import app.logging.Logger;
import app.prefs.Preferences;
import app.serial.SerialPort;
import app.util.TextUtils;

class Df1StatusParser extends DuoPro310Printer implements FiscalPrinter {
  public Df1StatusParser(Preferences acfg, Preferences aini, Logger alog, SerialPort aport) {
    super(acfg, aini, alog, aport);
  }

  /**
   * Rebuilds status from one reply: fixed fields first, then n tax rates, the net total and n+1
   * fiscal totals, with the surcharge and status text taken from the end of the line. A
   * NumberFormatException from the integer parsing is rethrown as a PrinterException that keeps
   * the original as its cause, so number errors reach callers as a printer error.
   */
  @SuppressWarnings("SpellCheckingInspection")
  @Override
  protected void parseStatus() throws PrinterException {
    String tmp;
    String first;
    int n, n2;
    int fieldsCount;

    try {
      sendCommand("");
      tmp = readResponse();
      // Runs after the reply is read and before any field is stored, so a failed read leaves
      // status as it was, while a parse failure leaves it partly filled from this reply.
      status.clear();
      // n is the number of tax-rate fields, derived from the slash count: 19 slashes give (19 - 3)
      // / 2 - 1 = 7. Java integer division truncates toward zero, so counts of 2, 3 and 4 all give
      // n = -1, which the next check rejects.
      n = (TextUtils.count(tmp, "/") - 3) / 2 - 1;
      if (n == -1)
        throw new PrinterException(MessageBundle.getInstance().getText("TFiscalPrinterInnovaDF1.Przeslana_przez_drukarke_linia_statusu_ma_nieprawidlowa_ilosc_pol._Dopuszczalne,_to_parzyste_liczby_z_zakresu_12-24_lub_25."));
      fieldsCount = 0;
      first = TextUtils.field(tmp, 0, ";/");
      first = first.replace("", "");
      // Field 0 must hold a plain integer; Integer.valueOf throws NumberFormatException on
      // anything else, including an empty field, and the catch below wraps it.
      status.lastCommand = Integer.valueOf(first);
      status.mode = Integer.valueOf(TextUtils.field(tmp, 1, ";/"));
      status.state = Integer.valueOf(TextUtils.field(tmp, 2, ";/"));
      status.errorCode = Integer.valueOf(TextUtils.field(tmp, 3, ";/"));
      status.surchargeTotal = Integer.valueOf(TextUtils.field(tmp, 4, ";/"));
      // fieldIdx 5 - ignore
      status.flags = Integer.valueOf(TextUtils.field(tmp, 6, ";/"));
      status.dayFlags = Integer.valueOf(TextUtils.field(tmp, 7, ";/"));
      status.waitFlags = Integer.valueOf(TextUtils.field(tmp, 8, ";/"));
      // tax rates, counting the ones equal to zero
      for (n2 = 9; n2 < n + 9; n2++) {
        Decimal _tmpdl = Decimals.parse(TextUtils.field(tmp, n2, ";/"));
        status.taxRates[n2 - 9] = _tmpdl;
        if (status.taxRates[n2 - 9].compareTo2(Decimals.ZERO) == 0)
          fieldsCount++;
      }
      // with more than one zero rate the last one is marked as empty (100)
      if ((fieldsCount > 1) && (status.taxRates[n - 1].compareTo2(Decimals.ZERO) == 0))
        status.taxRates[n - 1] = Decimals.ofInt(100);
      // Slot 6 is set to 100 whatever n is, so taxRates needs at least seven entries, and when n
      // is 7 this replaces the seventh rate read from the line.
      status.taxRates[6] = Decimals.ofInt(100);
      // The net total sits directly after the rates, at field n+9, which is field 16 when n = 7.
      status.netTotal = Integer.valueOf(TextUtils.field(tmp, n + 9, ";/"));
      // One more fiscal total is read than there are rates: with n = 7, fields 17 to 24 go into
      // fiscalTotals[0..7].
      for (int i = n + 10; i < n + 10 + n + 1; i++) {
        Decimal _tmpdl = Decimals.parse(TextUtils.field(tmp, i, ";/"));
        status.fiscalTotals[i - (n + 10)] = _tmpdl;
      }
      // the last two fields are counted from the end of the line
      fieldsCount = TextUtils.count(tmp, ";/");
      // fieldsCount is recomputed from the ';/' count, so these two values are found by position
      // from the end, however many rate and total fields come before them.
      status.surcharge = Decimals.parse(TextUtils.field(tmp, fieldsCount - 2, ";/"));
      status.statusText = TextUtils.field(tmp, fieldsCount - 1, ";/");
    } catch (NumberFormatException ex) {
      throw new PrinterException(ex.getMessage(), ex);
    }
  }

  /**
   * Immutable pair returned by errorInfo: the bundle text and whether the code matched a listed
   * case. Callers decide from isKnown, not from the text, whether the code was recognised.
   */
  private class ErrorInfo implements AbstractPrinter.ErrorMessages {
    final String message;
    final boolean valid;

    ErrorInfo(String amessage, boolean afound) {
      message = amessage;
      valid = afound;
    }

    @Override
    public String getText() {
      return message;
    }

    @Override
    public boolean isKnown() {
      return valid;
    }
  }

  /**
   * Maps a printer error code to its message by looking up one bundle key per code, fetched anew
   * on every call. The listed codes are 82, 83, 90 to 93, 127 to 161 and 255. Any other code, such
   * as 84, gives an empty message with isKnown() false.
   */
  @Override
  protected AbstractPrinter.ErrorMessages errorInfo(int errorCode) {
    boolean found = true;
    String message = "";
    switch (errorCode) {
      case 82:
        message = MessageBundle.getInstance().getText("TFiscalPrinterEmarPrinto57T.Rozkaz_$n_nie_moze_byc_przyjety_w_tym_stanie_drukarki");
        break;
      case 83:
        message = MessageBundle.getInstance().getText("TFiscalPrinterEmarPrinto57T.Blad_parametru_przyslanego_w_sekwencji_$z");
        break;
      case 255:
        message = MessageBundle.getInstance().getText("");
        break;
      case 90:
        message = MessageBundle.getInstance().getText("");
        break;
      case 91:
        message = MessageBundle.getInstance().getText("TFiscalPrinterEmarPrinto57T.Blad_zwiazany_z_obsluga_form_platnosci_(prawdopoodbnie_zbyt_duzo_form_platnosci)");
        break;
      case 92:
        message = MessageBundle.getInstance().getText("TFiscalPrinterEmarPrinto57T.Nastapilo_przepelnienie_bazy_towarowej");
        break;
      case 93:
        message = MessageBundle.getInstance().getText("TFiscalPrinterEmarPrinto57T.Nie_mozna_anulowac_danej_formy_platnosci");
        break;
      case 127:
        message = MessageBundle.getInstance().getText("TFiscalPrinterEmarPrinto57T.Aby_wydrukowac_ten_wydruk,_nalezy_wyslac_w_sekwencji_sterujacej_numer_paragonu,_z_ktorym_ten_wydruk_jest_powiazany");
        break;
      case 128:
        message = MessageBundle.getInstance().getText("");
        break;
      case 129:
        message = MessageBundle.getInstance().getText("TFiscalPrinterEmarPrinto57T.Korekta_zegara_nie_wiecej,_niz_o_70_minut");
        break;
      case 130:
        message = MessageBundle.getInstance().getText("TFiscalPrinterEmarPrinto57T.Przekroczono_maksymalna_ilosc_zerowan_pamieci_RAM");
        break;
      case 131:
        message = MessageBundle.getInstance().getText("TFiscalPrinterEmarPrinto57T.Przy_programowaniu_stawek,_nowe_stawki_sa_identyczne_z_juz_zapisanymi_w_drukarce");
        break;
      case 132:
        message = MessageBundle.getInstance().getText("TFiscalPrinterEmarPrinto57T.Przekroczono_liczbe_pozycji_paragonu_dla_trybu_off-line");
        break;
      case 133:
        message = MessageBundle.getInstance().getText("TFiscalPrinterEmarPrinto57T.Proba_wydryku_raportu_miesiecznego_za_miesiac,_ktory_nie_zostal_jeszcze_zakonczony");
        break;
      case 134:
        message = MessageBundle.getInstance().getText("TFiscalPrinterEmarPrinto57T.Niezaprogramowane_stawki_PTU");
        break;
      case 135:
        message = MessageBundle.getInstance().getText("TFiscalPrinterEmarPrinto57T.Bledny_format_daty_(np._30_luty)");
        break;
      case 136:
        message = MessageBundle.getInstance().getText("TFiscalPrinterEmarPrinto57T.Korekta_zegara_jest_mozliwa_tylko_po_raporcie_dobowym");
        break;
      case 137:
        message = MessageBundle.getInstance().getText("TFiscalPrinterEmarPrinto57T.Bledny_kod_autoryzacyjny");
        break;
      case 138:
        message = MessageBundle.getInstance().getText("");
        break;
      case 139:
        message = MessageBundle.getInstance().getText("TFiscalPrinterEmarPrinto57T.Drukarka_byla_odblokowana_kodem_autoryzacyjnym._Nie_mozna_po_raz_drugi_jej_zablokowac");
        break;
      case 140:
        message = MessageBundle.getInstance().getText("TFiscalPrinterEmarPrinto57T.Operacja_niedozwolona_w_czasie_trwania_transakcji.");
        break;
      case 141:
        message = MessageBundle.getInstance().getText("TFiscalPrinterEmarPrinto57T.Niedozwolona_zmiana_stawki_PTU_dla_danej_nazwy_towaru._Wystapilo_zmniejszenie_stawki_a_nastepnie_jej_zwiekszenie.");
        break;
      case 142:
        message = MessageBundle.getInstance().getText("TFiscalPrinterEmarPrinto57T.Zapelniony_rejestr_stawek_PTU_(zapisano_30_zmian_stawek).");
        break;
      case 143:
        message = MessageBundle.getInstance().getText("TFiscalPrinterEmarPrinto57T.Bledny_NIP_lub_numer_unikatowy.");
        break;
      case 144:
        message = MessageBundle.getInstance().getText("TFiscalPrinterEmarPrinto57T.Proba_zaprogramowania_NIP_lub_numeru_unikatowego_w_przypadku,_gdy_byl_juz_zaprogramowany.");
        break;
      case 145:
        message = MessageBundle.getInstance().getText("TFiscalPrinterEmarPrinto57T.Wykonanie_operacji_niemozliwe_z_powodu_nie_zaprogramowania_numeru_unikatowego.");
        break;
      case 146:
        message = MessageBundle.getInstance().getText("TFiscalPrinterEmarPrinto57T.Wykonanie_operacji_niemozliwe_z_powodu_niezaprogramowania_numeru_NIP.");
        break;
      case 147:
        message = MessageBundle.getInstance().getText("TFiscalPrinterEmarPrinto57T.Wykonanie_operacji_niemozliwe_z_powodu_niezaprogramowania_naglowka_firmowego_(nazwy_i_adresu_podatnika).");
        break;
      case 148:
        message = MessageBundle.getInstance().getText("TFiscalPrinterEmarPrinto57T.Wykonanie_operacji_niemozliwe_-_drukarka_jest_w_trybie_serwisowym.");
        break;
      case 149:
        message = MessageBundle.getInstance().getText("TFiscalPrinterEmarPrinto57T.Wykonanie_operacji_niemozliwe_-_pamiec_fiskalna_znajduje_sie_w_stanie_tylko_do_odczytu.");
        break;
      case 150:
        message = MessageBundle.getInstance().getText("TFiscalPrinterEmarPrinto57T.Wystapil_blad_pamieci_flash.");
        break;
      case 151:
        message = MessageBundle.getInstance().getText("TFiscalPrinterEmarPrinto57T.Wystapil_blad_pamieci_EEPROM");
        break;
      case 152:
        message = MessageBundle.getInstance().getText("TFiscalPrinterEmarPrinto57T.Blad_bazy_towarowej.");
        break;
      case 153:
        message = MessageBundle.getInstance().getText("TFiscalPrinterEmarPrinto57T.Baza_towarowa_zostala_skasowana._Aby_kontynuowac_prace,_nalezy_wykonac_raport_fiskalny_dobowy.");
        break;
      case 154:
        message = MessageBundle.getInstance().getText("TFiscalPrinterEmarPrinto57T.Wystapilo_zerowanie_pamieci_RAM._Aby_kontynuowac_prace,_nalezy_wykonac_raport_fiskalny_dobowy.");
        break;
      case 155:
        message = MessageBundle.getInstance().getText("TFiscalPrinterEmarPrinto57T.Nastapila_zmiana_daty,_a_nie_wykonano_raportu_fiskalnego_dobowego_-_nalezy_wykonac_raport_dobowy.");
        break;
      case 156:
        message = MessageBundle.getInstance().getText("TFiscalPrinterEmarPrinto57T.Totalizer_jest_zapelniony_-_nalezy_wykonac_raport_dobowy");
        break;
      case 157:
        message = MessageBundle.getInstance().getText("TFiscalPrinterEmarPrinto57T.Bledny_klucz_pamieci_fiskalnej");
        break;
      case 158:
        message = MessageBundle.getInstance().getText("TFiscalPrinterEmarPrinto57T.Bledny_parametr_klucz");
        break;
      case 159:
        message = MessageBundle.getInstance().getText("TFiscalPrinterEmarPrinto57T.Wykonanie_operacji_wymaga_wlaczenia_trybu_serwisowego");
        break;
      case 160:
        message = MessageBundle.getInstance().getText("TFiscalPrinterEmarPrinto57T.Brak_wyswietlacza_klienta");
        break;
      case 161:
        message = MessageBundle.getInstance().getText("TFiscalPrinterEmarPrinto57T.Aktualnie_w_drukarce_zapisany_jest_poprawny_klucz_i_nie_mozna_go_zmienic");
        break;
      // Unlisted codes keep the empty starting message and mark the result unknown, instead of
      // throwing.
      default:
        found = false;
    }
    return new ErrorInfo(message, found);
  }

  /**
   * Runs the inherited clock synchronisation first and then sends one more command built by
   * buildCommand. A PrinterException from the inherited step ends the method before that command
   * is sent.
   */
  @Override
  public void synchronizeClock() throws PrinterException {
    super.synchronizeClock();
    sendCommand(buildCommand(""));
  }
}
