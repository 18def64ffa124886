/*
 * Drives a fiscal printer over a serial port, or over a host:port address, using a framed,
 * checksummed text protocol. buildPacket frames each request and writeBytes sends it. readPacket
 * collects the reply and turns it into a Response. sendCommand adds a paper check, up to three
 * attempts and a re-initialisation after device errors, and execute turns any non-zero reply code
 * into a PrinterException whose text comes from createError. The link opens lazily through
 * openPort, which reads the version, sends the document number in fiscal mode and runs initialize;
 * loadConfig fills the shared state field that initialize and readTotals read.
 */
package fiscal.printer;

import app.datetime.CalendarDate;
import app.datetime.DateUtils;
import app.decimal.Decimal;
import app.decimal.Decimals;
import app.logging.Logger;
import app.prefs.Preferences;
import app.serial.SerialPort;
import app.serial.SerialPortException;
import app.util.BitSet;
import app.util.TextUtils;
import java.util.ArrayList;
import java.util.logging.Level;

/**
 * Fasy Shamal - drukarki fiskalne
 */
class FasyShamalPrinter extends BasePrinter implements FiscalPrinter {

    /**
     * Rate slots equal to ONE_HUNDRED_ONE are treated as unused in readTotals. They are left out of
     * the rate count and the rate list.
     */
    private static final Decimal ONE_HUNDRED = Decimals.ofInt(100);
    private static final Decimal ONE_HUNDRED_ONE  = Decimals.ofInt(101);

    /**
     * Sequence number stamped into every outgoing packet by buildPacket and post-incremented
     * there, so the first packet carries 01; as a byte it wraps from 127 to -128, which %02X
     * prints as 80, so the hex field runs 01..7F, 80..FF, 00 and repeats.
     */
    protected byte sequence = 1;
    /**
     * Last decoded *c configuration reply; null until loadConfig runs, which in this class happens
     * inside initialize and at the start of readTotals, so initialize's limitB test depends on
     * loadConfig being called just before it.
     */
    protected PrinterState state = null;
    /**
     * Wall-clock milliseconds of the latest initialize call, recorded before any packet of that
     * call is sent.
     */
    protected long connectedAt = 0;

    /**
     * bieżący paragon
     */
    protected ReceiptDocument receipt = null;
    /**
     * Document number that sendDocumentNumber trims and left pads to three characters before
     * sending it with %e.
     */
    protected String receiptNumber = "0";

    /**
     * Only hands the preferences, logger and port to BasePrinter; no link is opened here, because
     * writeBytes and readPacket call openPort on first use.
     */
    protected FasyShamalPrinter(Preferences prefs, Preferences systemPrefs, Logger rootLogger, SerialPort port) {
        super(prefs, systemPrefs, rootLogger, port);
    }
    
    @Override
    protected PrinterException.ErrorDetail createError(PrinterException.ErrorType errorType, int errorCode) {
        String message;
        // Some keys serve more than one code: 0xE5 and 0xED both resolve to the same
        // parameter-error text.
        switch (errorCode) {
            case 0x04: message = MessageBundle.getInstance().getText("TFiscalPrinterFasyShamal100.BLAD_PARAMETRU_RS"); break;
            case 0x05: message = MessageBundle.getInstance().getText("TFiscalPrinterFasyShamal100.NIE_POTWIERDZONO_RTC"); break;
            case 0x06: message = MessageBundle.getInstance().getText("TFiscalPrinterFasyShamal100.BLAD_PAMIECI_FISKALNEJ"); break;

            case 0x32: message = MessageBundle.getInstance().getText("TFiscalPrinterFasyShamal100.Blad_przedplaty"); break; 
            case 0x33: message = MessageBundle.getInstance().getText("TFiscalPrinterFasyShamal100.Bilans_pralni_zero"); break;
            case 0x34: message = MessageBundle.getInstance().getText("TFiscalPrinterFasyShamal100.Cyfry_niedozwolone"); break;
            case 0x35: message = MessageBundle.getInstance().getText("TFiscalPrinterFasyShamal100.Nie_bylo_linii_licznikow"); break;
            case 0x36: message = MessageBundle.getInstance().getText("TFiscalPrinterFasyShamal100.Uplynal_termin_przegladu_serwisowego"); break;
            case 0x37: message = MessageBundle.getInstance().getText("TFiscalPrinterFasyShamal100.Blad_spoolera_drukarki"); break;
            case 0x38: message = MessageBundle.getInstance().getText("TFiscalPrinterFasyShamal100.Automatyczne_wylaczenie_trybu_oszczednosci_papieru_przy_programowaniu_naglowka"); break;
            case 0x39: message = MessageBundle.getInstance().getText("TFiscalPrinterFasyShamal100.Blad_wewnetrznego_RAM_procesora"); break;
            case 0x3A: message = MessageBundle.getInstance().getText("TFiscalPrinterFasyShamal100.Brak_papieru"); break;
            case 0x3B: message = MessageBundle.getInstance().getText("TFiscalPrinterFasyShamal100.Mechanizm_drukujacy_odlaczony"); break;
            case 0x3C: message = MessageBundle.getInstance().getText("TFiscalPrinterFasyShamal100.Blad_obcinacza_papieru"); break;
            case 0x3D: message = MessageBundle.getInstance().getText("TFiscalPrinterFasyShamal100.Data_przegladu_serwisowego_juz_zaprogramowana"); break;
            case 0x3E: message = MessageBundle.getInstance().getText("TFiscalPrinterFasyShamal100.W_wyniku_udzielenia_rabatu_kwota_brutto_ujemna_lub_za_duza"); break;
            case 0x3F: message = MessageBundle.getInstance().getText("TFiscalPrinterFasyShamal100.Przekroczono_liczbe_dodatkowych_stopek_paragonu"); break;
            case 0x40: message = MessageBundle.getInstance().getText("TFiscalPrinterFasyShamal100.Blad_nazwy_rabatu_(za_dluga)"); break;
            case 0x41: message = MessageBundle.getInstance().getText("TFiscalPrinterFasyShamal100.Zmiana_nie_rozpoczeta"); break;
            case 0x42: message = MessageBundle.getInstance().getText("TFiscalPrinterFasyShamal100.Zmiana_nie_zakonczona"); break;
            case 0x43: message = MessageBundle.getInstance().getText("TFiscalPrinterFasyShamal100.Ustawiony_dip_switch"); break;
            case 0x44: message = MessageBundle.getInstance().getText("TFiscalPrinterFasyShamal100.Blad_testu_obcinacza"); break;

            case 0x45: message = MessageBundle.getInstance().getText("TFiscalPrinterFasyShamal100.Blad_ROM"); break;
            case 0x46: message = MessageBundle.getInstance().getText("TFiscalPrinterFasyShamal100.Blad_szyny_danych"); break;
            case 0x47: message = MessageBundle.getInstance().getText("TFiscalPrinterFasyShamal100.Blad_szyny_adresowej"); break;
            case 0x48: message = MessageBundle.getInstance().getText("TFiscalPrinterFasyShamal100.Blad_zewnetrznego"); break;
            case 0x49: message = MessageBundle.getInstance().getText("TFiscalPrinterFasyShamal100.Blad_sumy_kontrolnej_ROM"); break;
            case 0x4A: message = MessageBundle.getInstance().getText("TFiscalPrinterFasyShamal100.Bledna_suma_kontrolna"); break;
            case 0x4B: message = MessageBundle.getInstance().getText("TFiscalPrinterFasyShamal100.Za_dlugi_rozkaz"); break;
            case 0x4C: message = MessageBundle.getInstance().getText("TFiscalPrinterFasyShamal100.Nieznany_rozkaz"); break;
            case 0x4D: message = MessageBundle.getInstance().getText("TFiscalPrinterFasyShamal100.Zbyt_wiele_parametrow_w_rozkazie"); break;
            case 0x4E: message = MessageBundle.getInstance().getText("TFiscalPrinterFasyShamal100.Nie_bylo_autoryzacji"); break;
            case 0x4F: message = MessageBundle.getInstance().getText("TFiscalPrinterFasyShamal100.Spodziewany_parametr_numeryczny"); break;
            
            case 0x51: message = MessageBundle.getInstance().getText("TFiscalPrinterFasyShamal100.Blokada_sprzedazy_wynikajaca_z_przekroczenia_daty_autoryzacji"); break;
            case 0x54: message = MessageBundle.getInstance().getText("TFiscalPrinterFasyShamal100.Blad_dzielenia_przez_0"); break;
            case 0x74: message = MessageBundle.getInstance().getText("TFiscalPrinterFasyShamal100.Blad_formatu_kodu_kreskowego"); break;
            case 0x75: message = MessageBundle.getInstance().getText("TFiscalPrinterFasyShamal100.Baza_transakcji_w_pralni_zostala_zapelniona"); break;
            case 0x76: message = MessageBundle.getInstance().getText("TFiscalPrinterFasyShamal100.Nie_ustalono_stawki_PTU_dla_uslug_pralniczych"); break;
            case 0x77: message = MessageBundle.getInstance().getText("TFiscalPrinterFasyShamal100.Nie_znaleziono_takiego_numeru_z_pralni"); break;
            case 0x78: message = MessageBundle.getInstance().getText("TFiscalPrinterFasyShamal100.BLAD_WYSWIETLACZA"); break;
            case 0x79: message = MessageBundle.getInstance().getText("TFiscalPrinterFasyShamal100.BLAD_LEDOW"); break;
            case 0x7A: message = MessageBundle.getInstance().getText("TFiscalPrinterFasyShamal100.BLAD_BUZZERA"); break;
            case 0x7B: message = MessageBundle.getInstance().getText("TFiscalPrinterFasyShamal100.BLAD_DRUKARKI"); break;
            case 0x7C: message = MessageBundle.getInstance().getText("TFiscalPrinterFasyShamal100.BLAD_CZUJNIKOW"); break;
            case 0x7D: message = MessageBundle.getInstance().getText("TFiscalPrinterFasyShamal100.BLAD_DIPSWITCH"); break;
            case 0x7E: message = MessageBundle.getInstance().getText("TFiscalPrinterFasyShamal100.BLAD_ZEGARA"); break;
            case 0x7F: message = MessageBundle.getInstance().getText("TFiscalPrinterFasyShamal100.BLAD_ZASILANIA"); break;

            case 0x80: message = MessageBundle.getInstance().getText("TFiscalPrinterFasyShamal100.BLAD_ZASILANIA_URZ."); break;
            case 0x81: message = MessageBundle.getInstance().getText("TFiscalPrinterFasyShamal100.DATA_PRZEGL.NIEZAPR."); break;
            case 0x82: message = MessageBundle.getInstance().getText("TFiscalPrinterFasyShamal100.WYKONAJ_RAP.DOBOWY"); break;
            case 0x83: message = MessageBundle.getInstance().getText("TFiscalPrinterFasyShamal100.BLAD_JEDNOSTKI_MIARY"); break;
            case 0x84: message = MessageBundle.getInstance().getText("TFiscalPrinterFasyShamal100.BLAD_PARAMETRU_KWOTA"); break;
            case 0x85: message = MessageBundle.getInstance().getText("TFiscalPrinterFasyShamal100.BLAD_DLUGOSCI_TEKSTU"); break;
            case 0x86: message = MessageBundle.getInstance().getText("TFiscalPrinterFasyShamal100.BLAD_WARTOSCI_LICZBY"); break;
            case 0x87: message = MessageBundle.getInstance().getText("TFiscalPrinterFasyShamal100.KWOTA_FAKTURY_ZERO"); break;
            case 0x88: message = MessageBundle.getInstance().getText("TFiscalPrinterFasyShamal100.TRYB_TESTOW_DRUKARKI"); break;
            case 0x89: message = MessageBundle.getInstance().getText("TFiscalPrinterFasyShamal100.WYSW._NUMERYCZNY"); break;
            case 0x8A: message = MessageBundle.getInstance().getText("TFiscalPrinterFasyShamal100.WYSW._ALFANUMERYCZNY"); break;
            case 0x8B: message = MessageBundle.getInstance().getText("TFiscalPrinterFasyShamal100.BLAD_TESTU_FM"); break;
            case 0x8C: message = MessageBundle.getInstance().getText("TFiscalPrinterFasyShamal100.BLAD_TESTU_SZUFLADY"); break;
            case 0x8D: message = MessageBundle.getInstance().getText("TFiscalPrinterFasyShamal100.NIE_MA_TRYBU_SERWIS."); break;
            case 0x8E: message = MessageBundle.getInstance().getText("TFiscalPrinterFasyShamal100.MSG_RS_Port_Init_Error"); break;
            case 0x8F: message = MessageBundle.getInstance().getText("TFiscalPrinterFasyShamal100.Modyfikacja_wyswietlacza_niemozliwa"); break;
            case 0x90: message = MessageBundle.getInstance().getText("TFiscalPrinterFasyShamal100.Przekroczono_liczbe_dopuszczalnych_zmian_tresci_wyswietlacza"); break;
            case 0x91: message = MessageBundle.getInstance().getText("TFiscalPrinterFasyShamal100.Blad_autoryzacji"); break;
            case 0x92: message = MessageBundle.getInstance().getText("TFiscalPrinterFasyShamal100.Autoryzcja_juz_dokonana"); break;
            case 0x93: message = MessageBundle.getInstance().getText("TFiscalPrinterFasyShamal100.Niezgodnosc_kodu_autoryzacji"); break;
            case 0x96: message = MessageBundle.getInstance().getText("TFiscalPrinterFasyShamal100.Blad_odczytu_daty_i_czasu"); break;
            case 0x97: message = MessageBundle.getInstance().getText("TFiscalPrinterFasyShamal100.Blad_formatu_daty_i_czasu"); break;

            case 0x98: message = MessageBundle.getInstance().getText("TFiscalPrinterFasyShamal100.BLAD_PROGR._ZEGARA"); break;
            case 0x99: message = MessageBundle.getInstance().getText("TFiscalPrinterFasyShamal100.Brak_zaprogramowanego_naglowka_w_trybie_fiskalnym"); break;
            case 0x9A: message = MessageBundle.getInstance().getText("TFiscalPrinterFasyShamal100.ZA_DLUGI_KOMUNIKAT"); break;
            case 0x9B: message = MessageBundle.getInstance().getText("TFiscalPrinterFasyShamal100.BLEDNY_FORMAT_DATY"); break;
            case 0x9C: message = MessageBundle.getInstance().getText("TFiscalPrinterFasyShamal100.Blad_parametru_w_sekwencji_daty_(czasu)"); break;
            case 0x9D: message = MessageBundle.getInstance().getText("TFiscalPrinterFasyShamal100.Niezerowe_totalizery"); break;
            case 0x9E: message = MessageBundle.getInstance().getText("TFiscalPrinterFasyShamal100.Niezainicjalizowany_zegar_systemowy"); break;
            case 0x9F: message = MessageBundle.getInstance().getText("TFiscalPrinterFasyShamal100.Blad_parametru_numer_stawki_PTU"); break;

            case 0xA0: message = MessageBundle.getInstance().getText("TFiscalPrinterFasyShamal100.Blad_parametru_data"); break;
            case 0xA1: message = MessageBundle.getInstance().getText("TFiscalPrinterFasyShamal100.Szuflada_jest_juz_otwarta"); break;
            case 0xA2: message = MessageBundle.getInstance().getText("TFiscalPrinterFasyShamal100.BLAD_PARAMETRU"); break;
            case 0xA3: message = MessageBundle.getInstance().getText("TFiscalPrinterFasyShamal100.BLAD_KWOTY_WYPLATY"); break;
            case 0xA4: message = MessageBundle.getInstance().getText("TFiscalPrinterFasyShamal100.BLAD_SUMY_KONTR.RAM"); break;
            case 0xA5: message = MessageBundle.getInstance().getText("TFiscalPrinterFasyShamal100.Dwie_jednakowe_stawki_PTU_niedozwolone"); break;
            case 0xA7: message = MessageBundle.getInstance().getText("TFiscalPrinterFasyShamal100.Zbyt_duza_zmiana_czasu"); break;
            case 0xA8: message = MessageBundle.getInstance().getText("TFiscalPrinterFasyShamal100.Operacja_zaniechana"); break;
            case 0xA9: message = MessageBundle.getInstance().getText("TFiscalPrinterFasyShamal100.Przekroczono_liczbe_zmian_PTU"); break;
            case 0xAA: message = MessageBundle.getInstance().getText("TFiscalPrinterFasyShamal100.Rozpoczecie_faktury_niemozliwe_(drukarka_w_trybie_niefiskalnym)"); break;
            case 0xAB: message = MessageBundle.getInstance().getText("TFiscalPrinterFasyShamal100.Konflikt_programowania_daty_i_czasu_z_zapisem_do_pamieci_fiskalnej_(nie_mozna_zmienic_daty_na_wczesniejsza,_niz_ostatni_raport_fisk.)"); break;
            case 0xAC: message = MessageBundle.getInstance().getText("TFiscalPrinterFasyShamal100.CZAS_ZAPROGRAMOWANY"); break;
            case 0xAD: message = MessageBundle.getInstance().getText("TFiscalPrinterFasyShamal100.BLAD_ZAPISU_DO_FM"); break;
            case 0xAE: message = MessageBundle.getInstance().getText("TFiscalPrinterFasyShamal100.BL._ZAPR._1_OBSZ.FM"); break;
            case 0xAF: message = MessageBundle.getInstance().getText("TFiscalPrinterFasyShamal100.BL._ZAPR._2_OBSZ.FM"); break;

            case 0xB0: message = MessageBundle.getInstance().getText("TFiscalPrinterFasyShamal100.BL._ZAP._NUMERU_UN."); break;
            case 0xB1: message = MessageBundle.getInstance().getText("TFiscalPrinterFasyShamal100.BLAD_ZAPISU_NIP"); break;
            case 0xB2: message = MessageBundle.getInstance().getText("TFiscalPrinterFasyShamal100.BRAK_TRYBU_SERWIS."); break;
            case 0xB3: message = MessageBundle.getInstance().getText("TFiscalPrinterFasyShamal100.Bledny_format_numeru_NIP"); break;
            case 0xB4: message = MessageBundle.getInstance().getText("TFiscalPrinterFasyShamal100.BLEDNY_FORMAT_NU"); break;
            case 0xB5: message = MessageBundle.getInstance().getText("TFiscalPrinterFasyShamal100.ZA_DUZO_ZEROWAN_RAM"); break;
            case 0xB6: message = MessageBundle.getInstance().getText("TFiscalPrinterFasyShamal100.Raport_niefiskalny_zle_rozpoczety_(juz_rozpoczety_lub_jeszcze_nie_rozpoczety");break;
            case 0xB7: message = MessageBundle.getInstance().getText("TFiscalPrinterFasyShamal100.Raport_nierozpoczety"); break;
            case 0xB8: message = MessageBundle.getInstance().getText("TFiscalPrinterFasyShamal100.SEKTOR_POMP_ZAKONCZ."); break;
            case 0xB9: message = MessageBundle.getInstance().getText("TFiscalPrinterFasyShamal100.NIE_ZNALEZIONO_REK."); break;
            case 0xBA: message = MessageBundle.getInstance().getText("TFiscalPrinterFasyShamal100.BLAD_NUMERU_RAPORTU"); break;
            case 0xBB: message = MessageBundle.getInstance().getText("TFiscalPrinterFasyShamal100.BLAD_PARAM._TRANS."); break;
            case 0xBC: message = MessageBundle.getInstance().getText("TFiscalPrinterFasyShamal100.Za_dluga_linia_nagowka"); break;
            case 0xBD: message = MessageBundle.getInstance().getText("TFiscalPrinterFasyShamal100.Blad_parametru_nazwa_zmiany"); break;
            case 0xBE: message = MessageBundle.getInstance().getText("TFiscalPrinterFasyShamal100.Blad_parametru_nazwa_kasjera"); break;
            case 0xBF: message = MessageBundle.getInstance().getText("TFiscalPrinterFasyShamal100.Blad_parametru_numer_kasy"); break;

            case 0xC0: message = MessageBundle.getInstance().getText("TFiscalPrinterFasyShamal100.ZLA_SEKWENCJA_DAT"); break;
            case 0xC1: message = MessageBundle.getInstance().getText("TFiscalPrinterFasyShamal100.CENA_LUB_ILOSC__0"); break;
            case 0xC2: message = MessageBundle.getInstance().getText("TFiscalPrinterFasyShamal100.PRZEKR._MAX_KW._PAR."); break;
            case 0xC3: message = MessageBundle.getInstance().getText("TFiscalPrinterFasyShamal100.NIEAKTYWNA_ST._PTU"); break;
            case 0xC4: message = MessageBundle.getInstance().getText("TFiscalPrinterFasyShamal100.BLAD_ILOSCI_OPAKOWAN"); break;
            case 0xC5: message = MessageBundle.getInstance().getText("TFiscalPrinterFasyShamal100.BLAD_CENY_OPAKOWANIA"); break;
            case 0xC6: message = MessageBundle.getInstance().getText("TFiscalPrinterFasyShamal100.ZA_DLUGI_TEKST"); break;
            case 0xC7: message = MessageBundle.getInstance().getText("TFiscalPrinterFasyShamal100.Bledny_numer_opakowania"); break;
            case 0xC8: message = MessageBundle.getInstance().getText("TFiscalPrinterFasyShamal100.Transakcja_juz_rozpoczeta"); break;
            case 0xC9: message = MessageBundle.getInstance().getText("TFiscalPrinterFasyShamal100.BRAK_NAGLOWKA"); break;
            case 0xCA: message = MessageBundle.getInstance().getText("TFiscalPrinterFasyShamal100.Przekroczono_max._liczbe_pozycji_paragonu"); break;
            case 0xCB: message = MessageBundle.getInstance().getText("TFiscalPrinterFasyShamal100.Zbyt_wiele_opakowan"); break;
            case 0xCC: message = MessageBundle.getInstance().getText("TFiscalPrinterFasyShamal100.Transakcja_nierozpoczeta"); break;
            case 0xCD: message = MessageBundle.getInstance().getText("TFiscalPrinterFasyShamal100.Blad_parametru_brutto"); break;
            case 0xCE: message = MessageBundle.getInstance().getText("TFiscalPrinterFasyShamal100.BLAD_STAWKI_PTU"); break;
            case 0xCF: message = MessageBundle.getInstance().getText("TFiscalPrinterFasyShamal100.Blad_kwoty_WPLATA"); break;

            case 0xD0: message = MessageBundle.getInstance().getText("TFiscalPrinterFasyShamal100.BLAD_KWOTY_RESZTA"); break;
            case 0xD1: message = MessageBundle.getInstance().getText("TFiscalPrinterFasyShamal100.Blad_kwoty_TOTAL"); break;
            case 0xD2: message = MessageBundle.getInstance().getText("TFiscalPrinterFasyShamal100.Nieaktywne_stawki_PTU"); break;
            case 0xD3: message = MessageBundle.getInstance().getText("TFiscalPrinterFasyShamal100.ZA_DUZA_WYPLATA"); break;
            case 0xD4: message = MessageBundle.getInstance().getText("TFiscalPrinterFasyShamal100.TRYB_FISKALNY"); break;
            case 0xD5: message = MessageBundle.getInstance().getText("TFiscalPrinterFasyShamal100.WYSWIETLACZ_ODL."); break;
            case 0xD6: message = MessageBundle.getInstance().getText("TFiscalPrinterFasyShamal100.FMEM_ODLACZONA"); break;
            case 0xD7: message = MessageBundle.getInstance().getText("TFiscalPrinterFasyShamal100.MECH.DR._ODLACZONY"); break;
            case 0xD8: message = MessageBundle.getInstance().getText("TFiscalPrinterFasyShamal100.Zapelniona_baza_towarowa._Sprzedaz_nowych_towarow_niemozliwa"); break;
            case 0xD9: message = MessageBundle.getInstance().getText("TFiscalPrinterFasyShamal100.Towar_zablokowany._Sprzedaz_tego_towaru_niemozliwa"); break;
            case 0xDA: message = MessageBundle.getInstance().getText("TFiscalPrinterFasyShamal100.Przekroczono_dopuszczalna_liczbe_towarow_zablokowanych__50"); break;
            case 0xDB: message = MessageBundle.getInstance().getText("TFiscalPrinterFasyShamal100.Operacja_storno_niemozliwa"); break;
            case 0xDC: message = MessageBundle.getInstance().getText("TFiscalPrinterFasyShamal100.Wymagana_sekwencja_transakcji_opakowan"); break;
            case 0xDD: message = MessageBundle.getInstance().getText("TFiscalPrinterFasyShamal100.BRAK_TRANSAKCJI"); break;
            case 0xDE: message = MessageBundle.getInstance().getText("TFiscalPrinterFasyShamal100.BLEDNY_NUM._REK._FM"); break;
            case 0xDF: message = MessageBundle.getInstance().getText("TFiscalPrinterFasyShamal100.BLEDNA_DATA_RAPORTU"); break;

            case 0xE0: message = MessageBundle.getInstance().getText("TFiscalPrinterFasyShamal100.Blad_numeru_formy_platnosci"); break;
            case 0xE1: message = MessageBundle.getInstance().getText("TFiscalPrinterFasyShamal100.Transakcja_tylko_z_opakowaniami"); break;
            case 0xE2: message = MessageBundle.getInstance().getText("TFiscalPrinterFasyShamal100.Faktura_nierozpoczeta"); break;
            case 0xE3: message = MessageBundle.getInstance().getText("TFiscalPrinterFasyShamal100.Faktura_juz_rozpoczeta"); break;
            case 0xE4: message = MessageBundle.getInstance().getText("TFiscalPrinterFasyShamal100.NIEZGODNOSC_PARAM."); break;
            case 0xE5: message = MessageBundle.getInstance().getText("TFiscalPrinterFasyShamal100.Blad_parametru"); break;
            case 0xE6: message = MessageBundle.getInstance().getText("TFiscalPrinterFasyShamal100.Nieprawidlowa_lub_zbyt_dluga_nazwa_PLU"); break;
            case 0xE7: message = MessageBundle.getInstance().getText("TFiscalPrinterFasyShamal100.Niewlasciwa_wartosc_stawki_PTU"); break;
            case 0xE8: message = MessageBundle.getInstance().getText("TFiscalPrinterFasyShamal100.Blad_kwoty_BRUTTO"); break;
            case 0xE9: message = MessageBundle.getInstance().getText("TFiscalPrinterFasyShamal100.Blad_parametru_typ_rabatu_(doplaty)"); break;
            case 0xEA: message = MessageBundle.getInstance().getText("TFiscalPrinterFasyShamal100.Blad_parametru_wartosc_rabatu_(doplaty)"); break;
            case 0xEB: message = MessageBundle.getInstance().getText("TFiscalPrinterFasyShamal100.Blad_parametru_flaga_storno"); break;
            case 0xEC: message = MessageBundle.getInstance().getText("TFiscalPrinterFasyShamal100.Zbyt_duza_wartosc_liczbowa"); break;
            case 0xED: message = MessageBundle.getInstance().getText("TFiscalPrinterFasyShamal100.Blad_parametru"); break;
            case 0xEE: message = MessageBundle.getInstance().getText("TFiscalPrinterFasyShamal100.Operacja_niedozwolona"); break;
            case 0xEF: message = MessageBundle.getInstance().getText("TFiscalPrinterFasyShamal100.ZMIANA_PAM.FISK."); break;

            case 0xF0: message = MessageBundle.getInstance().getText("TFiscalPrinterFasyShamal100.ZA_DLUGI_NUM.SYS."); break;
            case 0xF1: message = MessageBundle.getInstance().getText("TFiscalPrinterFasyShamal100.Niewlasciwa_funkcja"); break;
            case 0xF2: message = MessageBundle.getInstance().getText("TFiscalPrinterFasyShamal100.PONOWNA_OPERACJA"); break;
            case 0xF3: message = MessageBundle.getInstance().getText("TFiscalPrinterFasyShamal100.Niewlasciwa_sekwencja"); break;
            case 0xF4: message = MessageBundle.getInstance().getText("TFiscalPrinterFasyShamal100.BLAD_NUMERU_FAKTURY"); break;
            case 0xF5: message = MessageBundle.getInstance().getText("TFiscalPrinterFasyShamal100.NUMER_FAKTURY_OK"); break;
            case 0xF6: message = MessageBundle.getInstance().getText("TFiscalPrinterFasyShamal100.Drukarka_w_stanie_tylko_do_odczytu"); break;
            case 0xF7: message = MessageBundle.getInstance().getText("TFiscalPrinterFasyShamal100.CZAS_TRANS.__20_min"); break;
            case 0xF8: message = MessageBundle.getInstance().getText("TFiscalPrinterFasyShamal100.BLAD_RAP._ROZLICZ."); break;
            case 0xF9: message = MessageBundle.getInstance().getText("TFiscalPrinterFasyShamal100.Zbyt_duza_wartosc_kwoty"); break;
            case 0xFA: message = MessageBundle.getInstance().getText("TFiscalPrinterFasyShamal100.Przekroczono_liczbe_zapisow"); break;
            case 0xFB: message = MessageBundle.getInstance().getText("TFiscalPrinterFasyShamal100.DATA_PRZED_FISKALIZ."); break;
            case 0xFC: message = MessageBundle.getInstance().getText("TFiscalPrinterFasyShamal100.Blad_parametru_typ_transakcji"); break;
            case 0xFD: message = MessageBundle.getInstance().getText("TFiscalPrinterFasyShamal100.Storno_opakowan_niemozliwe"); break;
            case 0xFE: message = MessageBundle.getInstance().getText("TFiscalPrinterFasyShamal100.ZA_DUZO_KOPII_FAKT."); break;
            default: message = MessageBundle.getInstance().getText("TFiscalPrinterFasyShamal100.Nieznany_kod_bledu_") + errorCode; break;
        }
        return new NamedValue(errorType, errorCode, message);
    }

    /**
     * Runs after every fresh port open, as the last step of openPort. Records the connect time,
     * then sends +a and ,e with 1 through sendCommand, which hands back non-zero reply codes
     * instead of throwing, so these two only fail on transport errors, paper polling errors or
     * exhausted retransmits. loadConfig has to come before the limitB test, because that test
     * reads state.
     */
    private void initialize() throws PrinterException {
        connectedAt = System.currentTimeMillis();
        sendCommand(buildPacket("+a"));
        sendCommand(buildPacket(",e", "1"));
        loadConfig();
        
        try {
            // A failed clock sync is only logged at WARNING, using the detail text when the
            // exception has one and its message otherwise, so the connection still completes.
            syncClock(false);
        } catch (PrinterException ex) {
            PrinterException.ErrorDetail err = ex.getDetail();
            String errmsg = err != null? err.getText() : ex.getMessage();
            logger.log(Level.WARNING, errmsg, ex);
        }
        
        // When the configuration reports a non-zero limitB, ,j with 0 is sent through execute, so
        // unlike the earlier commands a non-zero reply code here throws out of initialize and out
        // of openPort.
        if (state.limitB != 0) {
            execute(buildPacket(",j", "0"), PrinterException.ErrorType.OPERATION_NOT_POSSIBLE);
        }
    }

    /**
     * Sends *f with 0 and joins the first three reply parameters with single spaces: parameters a,
     * b and c give the text a b c. Any further parameters are ignored.
     */
    private String readVersion() throws PrinterException {
        Response res = execute(buildPacket("*f", "0"), PrinterException.ErrorType.OPERATION_NOT_POSSIBLE);
        String version = String.format("%s %s %s", res.parameters.get(0), res.parameters.get(1), res.parameters.get(2));
        return version;
    }

    /**
     * Reads one reply a character at a time until a backslash arrives, then parses it into a
     * Response. The backslash is the only stop condition, so the ESC before it and the checksum
     * stay in the text for Response to check. openPort is called first, so reading on a closed
     * link opens it.
     */
    private Response readPacket() throws PrinterException {
        StringBuilder sb = new StringBuilder();
        openPort();
        
        char c;
        do {
            try {
                c = (char) settings.get();
                // A character is kept only when settings.available() reports exactly 1 after the
                // read; any other value is raised as a SerialPortException with the no-response
                // text and is wrapped below exactly like a port failure, as an IO_ERROR with code
                // 0.
                if (settings.available() != 1) {
                    throw new SerialPortException(MessageBundle.getInstance().getText("TFiscalPrinterFasyShamal100.Drukarka_nie_odpowiada_lub_przerwany_pakiet"));
                }
                sb.append(c);
            } catch (SerialPortException ex) {
                // The failure is logged under the DF: tag before being wrapped, so the log shows
                // the broken reply right after the PC: line of its request.
                logLine("DF:", "!<"+ex.getMessage()+">", 0);
                throw new PrinterException(MessageBundle.getInstance().getText("TFiscalPrinterFasyShamal100.Blad_odbioru_odpowiedzi_z_drukarki"), createError(PrinterException.ErrorType.IO_ERROR, 0), ex);
            }
            
        } while (c != '\\');
        
        logLine("DF:", sb.toString(), 0);
        // A malformed frame is also logged under DF: and then rethrown unchanged.
        try {
            Response res = new Response(sb.toString());
            return res;
        } catch (PrinterException ex) {
            logLine("DF:", "!<"+ex.getMessage()+">", 0);
            throw ex;
        }
    }

    /**
     * Sends %e with a title and a document number. With a receipt, the title is
     * formatName(receipt) left padded to 10 and converted to Latin-2; without one it is a single
     * dot. The number is receiptNumber trimmed and padded to width 3, so the default "0" goes out
     * at that width. It goes through execute, so a non-zero reply throws, and when called from
     * openPort this stops initialize from running.
     */
    private void sendDocumentNumber() throws PrinterException {
        String title = receipt != null ? toLatin2(TextUtils.padLeft(formatName(receipt), 10)) : ".";
        String docno = TextUtils.padLeft(receiptNumber.trim(), 3);
        execute(buildPacket("%e", title, docno), PrinterException.ErrorType.OPERATION_NOT_POSSIBLE);
    }

    /**
     * Opens the link if needed, logs the packet under the PC: tag and passes it to
     * settings.configure with true. A port failure becomes an IO_ERROR PrinterException with code
     * 0.
     */
    private void writeBytes(String packet) throws PrinterException {
        openPort();
        
        logLine("PC:", packet, 0);
        try {
            settings.configure(packet, true);
        } catch (SerialPortException ex) {
            throw new PrinterException(MessageBundle.getInstance().getText("TFiscalPrinterFasyShamal100.Blad_wyslania_znakow_na_port"), createError(PrinterException.ErrorType.IO_ERROR, 0));
        }
    }

    @Override
    public void closeConnection() {
        // Does nothing when settings is null or not active.
        if (settings != null && settings.isActive()) {
            settings.close();
        }
    }

    @Override
    protected void logLine(String tag, String text, int options) {
        // Rewrites ESC as <ESC> and CR as <CR> before handing the line to BasePrinter, so protocol
        // frames are readable in the log; both are regex replacements of single literal
        // characters.
        text = new String(text).replaceAll("\u001b", "<ESC>").replaceAll("\r", "<CR>");
        super.logLine(tag, text, options);
    }
    
    @Override
    protected void finalize() {
        // Closes the link when the object is collected, relying on closeConnection's null and
        // active checks.
        closeConnection();
    }

    @Override
    public CalendarDate getPrinterTime() throws PrinterException {
        // odczyt daty i czasu
        Response res = execute(buildPacket("*d", "0"), PrinterException.ErrorType.OPERATION_NOT_POSSIBLE);
        
        String date = res.parameters.get(0);
        
        // rrrr-mm-dd-hh-mm

        try {
            CalendarDate retVal = DateUtils.createDate(
                    Integer.valueOf(date.substring(0, 4)),
                    Integer.valueOf(date.substring(5, 7)),
                    Integer.valueOf(date.substring(8, 10)),
                    Integer.valueOf(date.substring(11, 13)),
                    Integer.valueOf(date.substring(14, 16))
            );
            return retVal;
        } catch (Exception ex) {
            throw new PrinterException(MessageBundle.getInstance().getText("TFiscalPrinterFasyShamal100.Blad_odczytu_daty/czasu_z_drukarki"), ex);
        }
    }

    @Override
    public ReceiptFormat readTotals(int classes) throws PrinterException {
        // konfiguracja drukarki
        loadConfig();

        // liczba stawek PTU
        int ptuNo = 0;
        for (Decimal rate: state.activeFlags) {
            if (rate.compareTo2(ONE_HUNDRED_ONE) != 0)
                ptuNo += 1;
        }
        
        PrinterInfo info = new PrinterInfo(ptuNo, "Fasy Shamal 1.00");

        // sumy netto
        if ((classes & 1) > 0) {
            // The net total comes from state.ptuCount, parameter 24 of the *c reply.
            info.netTotal = state.ptuCount;
            info.hasNetTotal = true;
        }
        
        // bilans pralni / przedpłaty
        if ((classes & 2) > 0) {
            // The deposit is parameter 21 of the *c reply.
            info.deposit = state.deposit;
            info.hasDeposit = true;
        }

        // stawki PTU
        if ((classes & 4) > 0) {
            Decimal netTotal = Decimals.ZERO;
            // ptuNum walks all seven slots, while iVat only advances for used slots, so indices
            // stay dense while letters follow the slot: with slots 0 and 2 in use, iVat 0 gets 'A'
            // and iVat 1 gets 'C'.
            for (int ptuNum = 0, iVat = 0; ptuNum < state.activeFlags.length; ptuNum += 1) {
                if (state.activeFlags[ptuNum].compareTo2(ONE_HUNDRED_ONE) != 0) {
                    Decimal ptuRate;
                    boolean ptuIsPTU;
                    
                    // A slot holding 100 is flagged with ptuIsPTU true and given rate 0; any other
                    // value is taken as the rate in percent.
                    if (state.activeFlags[ptuNum].compareTo2(Decimals.HUNDRED) == 0) {
                        ptuIsPTU = true;
                        ptuRate = Decimals.ZERO;
                    } else {
                        ptuIsPTU = false;
                        ptuRate = Decimals.copyOf(state.activeFlags[ptuNum]);
                    }
                    // The gross-to-net factor is 1 plus rate/100, with the quotient kept to two
                    // decimals. For rate 23 and a unitPrices value of 123.00, the factor is 1.23
                    // and the net passed on is 100.00. For the 100 slot the factor is 1, so net
                    // equals gross.
                    Decimal ptuFactor = ptuRate
                        .divide(Decimals.HUNDRED, 2)
                        .add2(Decimals.ONE);

                    // (char)(ptuNum + 0x41) turns slots 0..6 into the letters A..G; the gross
                    // value is the slot's unitPrices entry, parameter ptuNum of the *c reply.
                    info.addFiscalItem(
                        iVat, ptuRate, ptuIsPTU, (char)(ptuNum + 0x41), 
                        state.unitPrices[ptuNum].divide(ptuFactor, 2), state.unitPrices[ptuNum]
                    );
                    iVat += 1;
                }
            }
            info.hasPtuRates = true;
        }

        // odczyt danych ogólnych
        if ((classes & 8) > 0) {
            // A failed version read is swallowed so that header and mode are still returned;
            // hasVersion is only set to true after a successful read.
            try {
                info.version = readVersion();
                info.hasVersion = true;
            } catch (PrinterException ex) {
                // brak wersji nie przerywa odczytu
            }
            info.header = state.header;
            // Parameter 23 equal to "1" gives FISCAL; any other text, "0" included, gives
            // TRAINING.
            info.mode = state.fiscalMode ? ReceiptMode.FISCAL : ReceiptMode.TRAINING;
            info.hasHeader = true;
            info.hasMode = true;
        }

        return info;
    }

    @Override
    public void setPrinterTime(CalendarDate time) throws PrinterException {
        // rok miesiac-dzien
        execute(buildPacket(")i", 
                String.valueOf(time.getYear() - 2000),
                String.valueOf(time.getMonth()),
                String.valueOf(time.getDay()),
                // hh-mm ss
                String.valueOf(time.getHour()),
                String.valueOf(time.getMinute()),
                String.valueOf(time.getSecond())
        ), PrinterException.ErrorType.OPERATION_NOT_POSSIBLE);
    }

    /**
     * XORs every byte after the leading ESC P into a start value of 0xFF, then appends the result
     * as two uppercase hex digits followed by ESC and a backslash. For the packet ESC P + a 0 1
     * CR: FF^2B=D4, ^61=B5, ^30=85, ^31=B4, ^0D=B9, so B9 is appended.
     */
    protected String appendChecksum(String csp) {
        byte[] arr = TextUtils.toBytes(csp);
        int check = 0xFF;
        for (int i = 2; i < arr.length; i += 1) {
            // arr[i] is a signed byte, so bytes from 0x80 upward sign-extend and set high bits in
            // check; the final & 0xFF keeps only the low byte, which equals the plain 8-bit XOR.
            check = check ^ arr[i];
        }
        return String.format("%s%02X\u001b\\", csp, check & 0xFF);
    }

    /**
     * Polls the status with *k 0 until the paper flag (bit 9 of PrinterStatus) clears, calling
     * callback.logError on each poll that finds it set. It uses writeBytes and readPacket directly
     * rather than sendCommand, because sendCommand calls this method first and would recurse.
     * There is no attempt limit and no pause between polls, and the reply's error code is not
     * looked at.
     */
    protected void waitForPaper() throws PrinterException {
        // test papieru
        
        PrinterStatus ps;
        do {
            writeBytes(buildPacket("*k", "0"));
            Response res = readPacket();
            ps = new PrinterStatus(res);
            if (ps.needsPaper()) {
                callback.logError(MessageBundle.getInstance().getText("TFiscalPrinterFasyShamal100.SPRAWDZ_PAPIER"));
            }
        } while (ps.needsPaper());
    }
    
    /**
     * Converts text from UTF-8 to Latin-2 through TextUtils.convert before it goes into a packet;
     * sendDocumentNumber uses it for the receipt title.
     */
    protected String toLatin2(String text) {
        return TextUtils.convert(text, TextUtils.Charset.UTF8, TextUtils.Charset.LATINII);
    }
    
    /**
     * Frames a request as ESC P, the two-character command, the current sequence as two hex
     * digits, a CR, then each parameter with its own trailing CR, and finishes it with
     * appendChecksum. With command +a and sequence 1 the body is ESC P +a01 CR. Each call uses up
     * one sequence number; sendCommand's retries resend the same string and so keep that number.
     */
    protected String buildPacket(String command, String... params) {
        StringBuilder builder = new StringBuilder();
        builder.append("\u001BP");
        builder.append(command);
        builder.append(String.format("%02X", sequence++));
        builder.append("\r");
        for (String p : params) {
            builder.append(p);
            builder.append("\r");
        }        
        String packet = builder.toString();
        return appendChecksum(packet);
    }
    
    /**
     * Reads the status word with *k 0 through execute and reports bit 1, the flag PrinterStatus
     * labels TRN; openPort uses it to decide whether to send the document number.
     */
    public boolean isFiscalMode() throws PrinterException {
        
        Response res = execute(buildPacket("*k", "0"), PrinterException.ErrorType.OPERATION_NOT_POSSIBLE);
        PrinterStatus status = new PrinterStatus(res);

        return status.isFiscal();        
    }
    
    /**
     * Returns at once while settings is active. The calls further down reach writeBytes and
     * readPacket through execute, and those call this method again, so they rely on this early
     * return once the port reports active. A port string containing a colon is passed to
     * settings.writeString; otherwise the serial port opens at 19200 baud, 8 data bits, 1 stop bit
     * and no parity. After a timeout of 3000 is set, the version is read and logged, the document
     * number is sent in fiscal mode, and initialize runs.
     */
    protected void openPort() throws PrinterException {
        
        if (settings != null && settings.isActive()) {
            return;
        }
            
        try {
            // adres w postaci host:port
            if (this.port.contains(":")) {
                settings.writeString(port);
            } else {
                settings.open(port, SerialPort.BaudRate.BR_19200, SerialPort.DataBits.DATABITS_8,
                        SerialPort.StopBits.STOPBITS_1, SerialPort.Parity.PARITY_NONE);
            }
            settings.setTimeout(3000);
        } catch (SerialPortException ex) {
            // Any open failure is reported as OPERATION_NOT_POSSIBLE with code 0.
            throw new PrinterException(
                    MessageBundle.getInstance().getText("TFiscalPrinterFasyShamal100.Blad_otwarcia_portu_komunikacyjnego"),
                    createError(PrinterException.ErrorType.OPERATION_NOT_POSSIBLE, 0));
        }

        logLine("", MessageBundle.getInstance().getText("TFiscalPrinterFasyShamal100.###_Otwarto_polaczenie_z_drukarka_") + readVersion(), 1);

        if (isFiscalMode()) {
            sendDocumentNumber();
        }

        initialize();
        
    }
    
    /**
     * Sends *c 0 and replaces state with a fresh PrinterState. A short or non-numeric reply throws
     * inside the constructor, before the assignment, so the previous state stays in place.
     */
    protected void loadConfig() throws PrinterException {
        Response res = execute(buildPacket("*c", "0"), PrinterException.ErrorType.OPERATION_NOT_POSSIBLE);
        state = new PrinterState(res);
    }

    /**
     * Sends one packet and returns the reply whatever its code, except for the retransmit codes.
     * It first waits for paper, then makes up to three attempts. A read failure counts an attempt
     * and retries. Codes 0x4A to 0x4D count an attempt and resend the same packet. Any other reply
     * is returned at once, non-zero codes included, and execute is left to throw.
     */
    protected Response sendCommand(String packet) throws PrinterException {
        
        waitForPaper();
        
        final int maxAttempts = 3;        
        PrinterException error = null;
        int i = 0;
        Response res = null;
        
        while (i < maxAttempts) {
            writeBytes(packet);
            try {
                res = readPacket();
            } catch (PrinterException ex) {
                error = ex;
                logLine("", error.getMessage(), 0);
                res = null;
                i = i + 1;
                continue;
            }
            
            // Any non-zero reply to a command other than +A triggers a nested +a through
            // sendCommand before this reply is handled. A reply whose command is +A never triggers
            // one. The nested reply is ignored, but its exceptions propagate.
            if (res.errorCode != 0 && !res.command.equals("+A")) {
                // ponów inicjalizowanie
                sendCommand(buildPacket("+a"));
            }
            
            // odrzuć komunikaty które powodują ponowienie transmisji
            switch (res.errorCode) {
                // These four codes make the loop resend the packet; the attempt counter advances
                // after the switch.
                case 0x4A:
                case 0x4B:
                case 0x4C:
                case 0x4D:
                    // ponów transmisję
                    break;
                    
                default:
                    return res;                
            }
            
            i = i + 1;
        }

        // After three attempts, the last outcome decides the exception. A stored reply means the
        // last attempt got a retransmit code, and it is thrown as IO_ERROR with that code.
        // Otherwise the last read failure's message is rethrown, with that failure as the cause.
        // For example, 0x4A followed by two read failures leaves res null and rethrows the read
        // error.
        if (res != null) {
            // non-zero status
            PrinterException.ErrorDetail errD = createError(PrinterException.ErrorType.IO_ERROR, res.errorCode);
            throw new PrinterException(
                    MessageBundle.getInstance().getText("TFiscalPrinterFasyShamal100.Blad_komunikacji_z_drukarka"),
                    errD
            );
        } else if (error != null) {
            throw new PrinterException(error.getMessage(),
                    createError(PrinterException.ErrorType.IO_ERROR, 0), error);
        } else {
            throw new PrinterException(
                    MessageBundle.getInstance().getText("TFiscalPrinterFasyShamal100.Blad_komunikacji_z_drukarka"),
                    createError(PrinterException.ErrorType.IO_ERROR, 0));
        }
        
    }

    /**
     * Runs sendCommand and returns the reply only when its code is 0. Any other code is turned by
     * createError into a detail of the caller's errorType and thrown with the command-failure
     * text; transport failures from sendCommand pass through as they are.
     */
    protected Response execute(String packet, PrinterException.ErrorType errorType) throws PrinterException {
        
        Response retVal = sendCommand(packet);
        if (retVal.errorCode == 0) {
            // zero status
            return retVal;
        }
        
        // non-zero status
        PrinterException.ErrorDetail errD = createError(errorType, retVal.errorCode);
        throw new PrinterException(
                MessageBundle.getInstance().getText("TFiscalPrinterFasyShamal100.Blad_wykonania_rozkazu_na_drukarce"),
                errD
        );
    }
    
    /**
     * Decoded *c configuration reply, indexed by parameter position: 0-6 unitPrices, 7-13
     * quantities, 14-20 activeFlags, then 21 deposit, 22 balance, 23 fiscal flag, 24 ptuCount, 25
     * ptuLimit, 26 header, 27 service flag, 28 vatInfo, and 29-31 limitA to limitC.
     */
    private class PrinterState {
        
        private final Response response;
        
        final Decimal[] unitPrices;
        final Decimal[] quantities;
        final Decimal[] activeFlags;
        final Decimal deposit;
        final Decimal balance;
        final boolean fiscalMode;
        final int ptuCount;
        final int ptuLimit;
        final String header;
        final boolean serviceFlag;
        final Decimal vatInfo;
        final int limitA;
        final int limitB;
        final int limitC;
        
        PrinterState(Response res) throws PrinterException {
            // minimum 32 parametry
            if (res.parameters.size() < 32) {
                throw new PrinterException(
                        MessageBundle.getInstance().getText("TFiscalPrinterFasyShamal100.Nieprawidlowy_format_pakietu_*C")
                );
            }
            
            response = res;
            try {
                unitPrices = new Decimal[7];
                for (int iPrice = 0; iPrice < unitPrices.length; iPrice += 1) {
                    unitPrices[iPrice] = Decimals.parse(response.parameters.get(iPrice));
                }
                
                quantities = new Decimal[7];
                for (int iQty = 0; iQty < quantities.length; iQty += 1) {
                    // The offsets follow from the array length of 7: quantities start at parameter
                    // 7 and activeFlags at 14, so activeFlags[3] is parameter 17.
                    quantities[iQty] = Decimals.parse(response.parameters.get(iQty + quantities.length));
                }
                
                activeFlags = new Decimal[7];
                for (int iVat = 0; iVat < activeFlags.length; iVat += 1) {
                    activeFlags[iVat] = Decimals.parse(response.parameters.get(iVat + quantities.length * 2));
                }
                
                deposit = Decimals.parse(response.parameters.get(21));
                balance = Decimals.parse(response.parameters.get(22));
                // The fiscal and service flags are true only for the exact text "1".
                fiscalMode = response.parameters.get(23).equals("1");
                ptuCount = Integer.valueOf(response.parameters.get(24));
                ptuLimit = Integer.valueOf(response.parameters.get(25));
                header = response.parameters.get(26);
                serviceFlag = response.parameters.get(27).equals("1");
                vatInfo = Decimals.parse(response.parameters.get(28));
                
                limitA = Integer.valueOf(response.parameters.get(29));
                limitB = Integer.valueOf(response.parameters.get(30));
                limitC = Integer.valueOf(response.parameters.get(31));
            } catch (NumberFormatException ex) {
                throw new PrinterException(
                        MessageBundle.getInstance().getText("TFiscalPrinterFasyShamal100.Blad_parametru_numerycznego"),
                        ex
                );
            }
        }
        
    }

    /**
     * Wraps the first parameter of a *k reply in a BitSet. The parameter is read as a decimal
     * integer, because Integer.valueOf is used without a radix. Bit 1 is labelled TRN and read by
     * isFiscal; bit 9 is labelled PE and read by needsPaper.
     */
    private class PrinterStatus {
        
        private final Response response;
        private final BitSet bits;
        
        PrinterStatus(Response res) throws PrinterException {
            response = res;
            int value;
            try {
                value = Integer.valueOf(res.parameters.get(0));
                bits = new BitSet(value);
                bits.setLabel(1, "TRN");
                bits.setLabel(9, "PE");
            } catch (NumberFormatException ex) {
                throw new PrinterException(MessageBundle.getInstance().getText("TFiscalPrinterFasyShamal100.Blad_parametru_numerycznego"), ex);
            }
        }
        
        boolean isFiscal() {
            return bits.get(1);
        }
        
        boolean needsPaper() {
            return bits.get(9);
        }
        
        @Override
        public String toString() {
            return bits.toString();
        }
        
    }
    
    /**
     * Parsed reply frame. The constructor checks the framing, then takes the command from
     * characters 2-3, the sequence from characters 4-5 as hex, the error code from CR-separated
     * field 1 as decimal, and the parameters from field 2 onward.
     */
    private class Response {
        
        final ArrayList<String> parameters = new ArrayList<>();
        final String command;
        final int sequence;
        final int errorCode;

        Response(String pkt) throws PrinterException {
            // ESC P ORD SEQ CR ERR CR PAR CR ... ESC \
            
            String msg = "";
            // Every framing check runs before anything is thrown, and each failing one overwrites
            // msg, so the last failing check supplies the text: a frame that is both too short and
            // missing its final backslash reports the backslash problem.
            if (pkt.length() < 13) {
                msg = MessageBundle.getInstance().getText("TFiscalPrinterFasyShamal100.Zbyt_ktotki_pakiet_odpowiedzi_odebrany_z_drukarki");
            }
            if (pkt.charAt(0) != (char)0x1B) {
                msg = MessageBundle.getInstance().getText("TFiscalPrinterFasyShamal100.Nieprawidlowy_pakiet_([0]__ESC)");
            }
            if (pkt.length() > 1 && pkt.charAt(1) != 'P') {
                msg = MessageBundle.getInstance().getText("TFiscalPrinterFasyShamal100.Nieprawidlowy_pakiet_([1]__P)");
            }
            if (pkt.length() > 1 && pkt.charAt(pkt.length()-2) != (char)0x1B) {
                msg = MessageBundle.getInstance().getText("TFiscalPrinterFasyShamal100.Nieprawidlowy_pakiet_([last-1]__ESC)");
            }
            if (pkt.charAt(pkt.length()-1) != '\\') {
                msg = MessageBundle.getInstance().getText("TFiscalPrinterFasyShamal100.Nieprawidlowy_pakiet_([last]__)");
            }
            if (msg.length() != 0) {
                throw new PrinterException(msg, createError(PrinterException.ErrorType.IO_ERROR, 0));
            }
            
            try {
                command = pkt.substring(2, 4);
                sequence = Integer.valueOf(pkt.substring(4, 6), 16);
                errorCode = Integer.valueOf(TextUtils.field(pkt, 1, "\r"));

                // The parameter count is the number of CRs minus three, so a reply with five CRs
                // yields two parameters, fields 2 and 3; three CRs or fewer yield none.
                int c = TextUtils.countOf(pkt, "\r")-3;
                if (c > 0) {
                    for (int i = 0; i < c; i += 1) {
                        parameters.add(TextUtils.field(pkt, i+2, "\r"));
                    }
                }
                
            } catch (NumberFormatException e) {
                // A non-hex sequence or a non-decimal error code becomes an IO_ERROR
                // PrinterException with code 0, which createError renders as the unknown-code text
                // followed by 0.
                throw new PrinterException(MessageBundle.getInstance().getText("TFiscalPrinterFasyShamal100.Nieprawidlowa_wartosc_w_pakiecie_oderanym_z_drukarki"), createError(PrinterException.ErrorType.IO_ERROR, 0), e);
            }
            
        }
        
        @Override
        public String toString() {
            String head = String.format("ORD=%s SEQ=%X ERR=%d\n", command, sequence, errorCode);
            StringBuilder builder = new StringBuilder();
            builder.append(head);
            for (int i = 0; i < parameters.size(); i += 1) {
                builder.append(String.format("PAR%02d = %s\n", i + 1, parameters.get(i)));
            }
            return builder.toString();
        }
        
    }
    
}
