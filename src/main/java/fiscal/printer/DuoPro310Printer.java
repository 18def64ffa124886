package fiscal.printer;

import app.logging.Logger;
import app.prefs.Preferences;
import app.serial.SerialPort;
import java.util.logging.Level;

class DuoPro310Printer extends AbstractPrinter implements FiscalPrinter {

	DuoPro310Printer(Preferences prefs,Preferences printerPrefs,Logger logger,SerialPort serialPort) {
		super(prefs,printerPrefs,logger,serialPort);

	}

	@Override
	protected PrinterException.ErrorDetail createException(PrinterException.ErrorType errType,int nativeErrCode) {
		final String errors[] = new String[] {
			MessageBundle.getInstance().getString(""),
			MessageBundle.getInstance().getString("TFiscalPrinterDuoPro310.nie_wystepuje"),                                 //'01h nie wystepuje,'',
			MessageBundle.getInstance().getString("TFiscalPrinterDuoPro310.Blad_bajtu_kontrolnego"),                        //'02h Bład bajtu kontrolnego,'',
			MessageBundle.getInstance().getString("TFiscalPrinterDuoPro310.Zla_ilosc_parametrow"),                          //'03h Zła ilosc parametrów,'',
			MessageBundle.getInstance().getString("TFiscalPrinterDuoPro310.Blad_parametru_sterujacego"),                    //'04h Błąd parametru sterującego,'',
			MessageBundle.getInstance().getString("TFiscalPrinterDuoPro310.Blad_operacji_z_zegarem_RTC_lub_nie_ustawiona_data_i_czas"), //'05h Błąd operacji z zegarem RTC lub nie ustawiona data i czas,'',
			MessageBundle.getInstance().getString("TFiscalPrinterDuoPro310.Blad_operacji_z_pamiecia_fiskalnej"),           //'06h Błąd operacji z pamięcia fiskalną,'',
			MessageBundle.getInstance().getString("TFiscalPrinterDuoPro310.Data_wczesniejsza_od_daty_ostatniego_zapisu_w_pamieci_fiskalnej"), // '07h data wcześniejsza od daty ostatniego zapisu w pamięci fiskalnej,'',
			MessageBundle.getInstance().getString("TFiscalPrinterDuoPro310.Wykonanie_operacji_niemozliwe_-_niezerowe_totalizery"), // '08h wykonanie operacji niemożliwe - niezerowe totalizery,'',
			MessageBundle.getInstance().getString("TFiscalPrinterDuoPro310.Nie_wystepuje"),                                 //'09h nie występuje,'',
			MessageBundle.getInstance().getString(""),                                 //'0Ah nie używane,'',
			MessageBundle.getInstance().getString("TFiscalPrinterDuoPro310.Zla_ilosc_wartosci_PTU_lub_blad_wartosci_PTU"), //'0Bh zła ilość wartości PTU lub błąd wartości PTU,'',
			MessageBundle.getInstance().getString("TFiscalPrinterDuoPro310.Bledny_naglowek_(np._za_dlugi_lub_zawierajacy_niedozwolone_znaki)"), //'0Ch błędny nagłówek (np. za długi lub zawierający niedozwolone znaki),'',
			MessageBundle.getInstance().getString("TFiscalPrinterDuoPro310.Nie_wystepuje"),                                 //'0Dh nie występuje,'',
			MessageBundle.getInstance().getString("TFiscalPrinterDuoPro310.Nie_wystepuje"),                                 //'0Eh nie występuje,'',
			MessageBundle.getInstance().getString("TFiscalPrinterDuoPro310.Blad_dodatkowych_linii_tekstu_(np._za_dlugie)"), //'0Fh błąd dodatkowych linii tekstu (np. za długie),'',
			MessageBundle.getInstance().getString("TFiscalPrinterDuoPro310.Blad_parametru_nazwa_(np._zbyt_dluga_lub_pusta)"), //'10h błąd parametru NAZWA (np. zbyt długa lub pusta),'',
			MessageBundle.getInstance().getString("TFiscalPrinterDuoPro310.Blad_parametru_ilosc_(pusty,_zbyt_dlugi,_ilosc__0)"), //'11h błąd parametru ILOSC (pusty, zbyt długi, ilość <= 0),'',
			MessageBundle.getInstance().getString(""),                                 //'12h nie używane,'',
			MessageBundle.getInstance().getString("TFiscalPrinterDuoPro310.Blad_parametru_CENA_(format,_zakres)"),         //'13h błąd parametru CENA (format, zakres),'',
			MessageBundle.getInstance().getString("TFiscalPrinterDuoPro310.Blad_parametru_BRUTTO_lub_RABAT_(format,_zakres,_ILOSC_x_CENA__BRUTTO)"), //'14h błąd parametru BRUTTO lub RABAT (format, zakres, ILOSC x CENA < BRUTTO),'',
			MessageBundle.getInstance().getString("TFiscalPrinterDuoPro310.Rozkaz_linii_paragonu_odebrany_przez_drukarke_poza_trybem_transakcji"), //'15h rozkaz linii paragonu odebrany przez drukarkę poza trybem transakcji,'',
			MessageBundle.getInstance().getString("TFiscalPrinterDuoPro310.Przepelnienie_lub_wartosc_ujemna_jednego_z_rejestrow_paragonu_(np._w_wyniku_wykonania_operacji_STORNO)"), //'16h przepełnienie lub wartość ujemna jednego z rejestrów paragonu (np. w wyniku wykonania operacji STORNO),'',
			MessageBundle.getInstance().getString(""),                                 //'17h nie używane,'',
			MessageBundle.getInstance().getString("TFiscalPrinterDuoPro310.Nie_wystepuje"),                                 //'18h nie występuje,'',
			MessageBundle.getInstance().getString("TFiscalPrinterDuoPro310.Blad_kodu_terminala_/_kasjera,_linii_tekstu_informacyjnego,_nazwy_karty,_czeku_lub_bonu,"), //'19h błąd kodu terminala lub kasjera, linii tekstu informacyjnego, nazwy karty, czeku lub bonu,'',
			MessageBundle.getInstance().getString("TFiscalPrinterDuoPro310.Blad_kwot_zwiazanych_z_formami_platnosci_lub_rozliczeniem_opakowan_zwrotnych"), //'1Ah błąd kwot związanych z formami płatności lub rozliczeniem opakowań zwrotnych,'',
			MessageBundle.getInstance().getString("TFiscalPrinterDuoPro310.Blad_kwoty_TOTAL_lub_RABAT"),                    //'1Bh błąd kwoty TOTAL lub RABAT,'',
			MessageBundle.getInstance().getString("TFiscalPrinterDuoPro310.Przepelnienie_totalizera"),                      //'1Ch przepełnienie totalizera,'',
			MessageBundle.getInstance().getString("TFiscalPrinterDuoPro310.Proba_pozytywnego_zakonczenia_paragonu,_ktory_nie_zostal_jeszcze_otwarty"), //'1Dh próba pozytywnego zakończenia paragonu, który nie został jeszcze otwarty,'',
			MessageBundle.getInstance().getString("TFiscalPrinterDuoPro310.Blad_kwoty_WPLATA_lub_WYPLATA"),                 //'1Eh błąd kwoty WPŁATA lub WYPŁATA,'',
			MessageBundle.getInstance().getString("TFiscalPrinterDuoPro310.Przepelnienie_jednego_z_rejestrow_kasowych"),    //'1Fh przepełnienie jednego z rejestrów kasowych,'',
			MessageBundle.getInstance().getString("TFiscalPrinterDuoPro310.Nie_wystepuje"),                                 //'20h nie występuje,'',
			MessageBundle.getInstance().getString(""),                                 //'21h nie używane,'',
			MessageBundle.getInstance().getString("TFiscalPrinterDuoPro310.Blad_napisu_kasjer"),                            //'22h błąd napisu kasjer,'',
			MessageBundle.getInstance().getString("TFiscalPrinterDuoPro310.Zerowy_stan_totalizerow_(raport_fiskalny_dobowy)"), //'23h zerowy stan totalizerów (raport fiskalny dobowy),'',
			MessageBundle.getInstance().getString("TFiscalPrinterDuoPro310.Nie_wystepuje"),                                 //'24h nie występuje,'',
			MessageBundle.getInstance().getString("TFiscalPrinterDuoPro310.Operacja_przerwana_z_klawiatury_drukarki"),      //'25h operacja przerwana z klawiatury drukarki,'',
			MessageBundle.getInstance().getString(""),                                 //'26h nie używane,'',
			MessageBundle.getInstance().getString(""),                                 //'27h nie używane,'',
			MessageBundle.getInstance().getString("TFiscalPrinterDuoPro310.Nie_wystepuje"),                                 //'28h nie występuje,'',
			MessageBundle.getInstance().getString("TFiscalPrinterDuoPro310.Blad_napisu_numer_kasy"),                        //'29h błąd napisu "numer kasy",'',
			MessageBundle.getInstance().getString("TFiscalPrinterDuoPro310.Blad_napisu_numer_kasjera")                      //'2Ah błąd napisu "numer kasjera",'',
		};
		final String msg = MessageBundle.getInstance().getString("TFiscalPrinterDuoPro310.nieznany_blad_przeslany_przez_drukarke");
		String description = msg;

		if(errorInfo(nativeErrCode).isKnown()) {
			description = errorInfo(nativeErrCode).getText();
		}
		else if(nativeErrCode < errors.length) {
			description = errors[nativeErrCode];
		}

		logMessage("","### errno: " + String.format("",nativeErrCode) + "(" + description + ")",0);
		return new NamedValue(errType,nativeErrCode,description);
	}

	@Override
	protected AbstractPrinter.ErrorMessages errorInfo(int nativeErrCode) {
		final String errs[] = new String[] {
			MessageBundle.getInstance().getString("TFiscalPrinterDuoPro310.Operacja_niedozwolona_w_czasie_trwania_transakcji."),// 8Ch operacja niedozwolona w czasie trwania transakcji
			MessageBundle.getInstance().getString(""),                   // 8Dh
			MessageBundle.getInstance().getString("TFiscalPrinterDuoPro310.Zapelniony_rejestr_stawek_PTU_(zapisano_30_zmian_stawek)."),// 8Eh zapelniony rejestr zmian stawek PTU
			MessageBundle.getInstance().getString("TFiscalPrinterDuoPro310.Bledny_NIP_lub_numer_unikatowy."), // 8Fh bledny NIP lub numer unikatowy
			MessageBundle.getInstance().getString("TFiscalPrinterDuoPro310.Proba_zaprogramowania_NIP_lub_numeru_unikatowego_w_przypadku,_gdy_byl_juz_zaprogramowany."),// 90h proba zaprogramowania NIP lub numeru unikatowego w przypadku, gdy byl juz zaprogramowany
			MessageBundle.getInstance().getString("TFiscalPrinterDuoPro310.Wykonanie_operacji_niemozliwe_z_powodu_nie_zaprogramowania_numeru_unikatowego."), // 91h wykonanie operacji niemozliwe z powodu nie zaprogramowania numeru unikatowego
			MessageBundle.getInstance().getString("TFiscalPrinterDuoPro310.Wykonanie_operacji_niemozliwe_z_powodu_niezaprogramowania_numeru_NIP."), // 92h wykonanie operacji niemozliwe z powodu niezaprogramowania numeru NIP
			MessageBundle.getInstance().getString("TFiscalPrinterDuoPro310.Wykonanie_operacji_niemozliwe_z_powodu_niezaprogramowania_naglowka_firmowego_(nazwy_i_adresu_podatnika)."), // 93h wykonanie operacji niemozliwe z powodu niezaprogramowania naglowka firmowego (nazwy i adresu podatnika)
			MessageBundle.getInstance().getString("TFiscalPrinterDuoPro310.Wykonanie_operacji_niemozliwe_-_drukarka_jest_w_trybie_serwisowym."),// 94h wykonanie operacji niemozliwe - drukarka jest w trybie serwisowym
			MessageBundle.getInstance().getString(""),                                     // 95h
			MessageBundle.getInstance().getString("TFiscalPrinterDuoPro310.Wystapil_blad_pamieci_flash."),// 96h wystapil blad pamieci flash
			MessageBundle.getInstance().getString("TFiscalPrinterDuoPro310.Wystapil_blad_pamieci_EEPROM"),// 97h wystapil blad pamieci EEPROM
			MessageBundle.getInstance().getString("TFiscalPrinterDuoPro310.Blad_bazy_towarowej."),// 98h blad bazy towarowej
			MessageBundle.getInstance().getString("TFiscalPrinterDuoPro310.Baza_towarowa_zostala_skasowana._Aby_kontynuowac_prace,_nalezy_wykonac_raport_fiskalny_dobowy."),// 99h baza towarowa zostala skasowana
			MessageBundle.getInstance().getString("TFiscalPrinterDuoPro310.Wystapilo_zerowanie_pamieci_RAM._Aby_kontynuowac_prace,_nalezy_wykonac_raport_fiskalny_dobowy."),// 9Ah
			MessageBundle.getInstance().getString("TFiscalPrinterDuoPro310.Nastapila_zmiana_daty,_a_nie_wykonano_raportu_fiskalnego_dobowego_-_nalezy_wykonac_raport_dobowy."),// 9Bh nastapila zmiana daty, a raport nie zostal wykonany
			MessageBundle.getInstance().getString("TFiscalPrinterDuoPro310.Totalizer_jest_zapelniony_-_nalezy_wykonac_raport_dobowy"),// 9Ch totalizer jest zapelniony - nalezy wykonac raport dobowy
			MessageBundle.getInstance().getString("TFiscalPrinterDuoPro310.Bledny_klucz_pamieci_fiskalnej"),// 9Dh blednuy klucz pamieci fiskalnej
			MessageBundle.getInstance().getString("TFiscalPrinterDuoPro310.Bledny_parametr_klucz"),// 9Eh bledny parametr KLUCZ
			MessageBundle.getInstance().getString("TFiscalPrinterDuoPro310.Wykonanie_operacji_wymaga_wlaczenia_trybu_serwisowego") // 9Fh
		};

		return new AbstractPrinter.ErrorMessages() {
			@Override
			public String getText() {
				if(nativeErrCode >= 0x8c && nativeErrCode <= 0x9f)
					return errs[nativeErrCode - 0x8c];
				return "";
			}

			@Override
			public boolean isKnown() {
				return nativeErrCode >= 0x8c && nativeErrCode <= 0x9f;
			}
		};
	}

	@Override
	public void synchronizeClock() throws PrinterException {
		lastClockSync = System.currentTimeMillis();
		sendCommand("");
		try {
			readResponse(false);
		}
		catch(PrinterException pex) {
			logger.log(Level.WARNING,
					pex.getDetail() != null ? pex.getDetail().getText() : pex.getMessage(),pex);

		}
		refreshStatus();
	}

	@Override
	public boolean isAvailable() {
		return false;
	}

}
