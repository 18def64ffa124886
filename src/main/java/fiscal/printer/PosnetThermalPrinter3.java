/*
 * Drives a thermal fiscal printer over a serial port: it reads the device's status line and turns
 * it into a receipt-status report, encodes outgoing text and maps numeric error codes to messages.
 * parseStatus fills the inherited state object from one to three device responses, and buildStatus
 * calls refreshStatus and then builds a PrinterInfo from that state. Tax rates in state act as
 * slot markers: 100 marks a tax-exempt slot and 101 marks a slot that the report skips. Both
 * reports reuse slot positions, so each amount array must stay aligned index for index with
 * state.taxRates.
 */
package fiscal.printer;

import app.decimal.Decimal;
import app.decimal.Decimals;
import app.logging.Logger;
import app.prefs.Preferences;
import app.serial.SerialPort;
import app.util.TextUtils;

/**
 * Printer driver that inherits the connection, command building, response reading and the shared
 * state object from AbstractPrinter and fills them with this device's status format and error
 * table.
 */
class PosnetThermalPrinter3 extends AbstractPrinter implements FiscalPrinter {
	protected ReceiptMarker listener = null;

	/**
	 * Passes every dependency to the base class, then turns off both inherited flag settings
	 * before any command is sent.
	 */
	PosnetThermalPrinter3(Preferences prefs, Preferences localPrefs, Logger logger, SerialPort port) {
		super(prefs, localPrefs, logger, port);
		PRIMARY_FLAGS.setBoolean(false);
		SECONDARY_FLAGS.setBoolean(false);
	}

	@Override
	protected void refreshStatus() throws PrinterException {
		parseStatus(true);
	}

	/**
	 * Reads the status line already waiting on the port, clears state, and decodes its fields by
	 * position; with full set it also sends two more commands to read non-fiscal amounts and a
	 * count total, otherwise countTotal is set to -1. Calls must come after a status request has
	 * been sent, since the first step only reads.
	 */
	protected void parseStatus(boolean full) throws PrinterException {
		try {
			String s = readResponse("");
			state.clear();
			// the number of tax rate fields follows from the field count of the status line
			int fields = TextUtils.countFields(s, "/");
			int size;
			boolean block;
			// An odd field count means the line carries an extra block, which gives one fewer rate
			// field than an even line of similar length. For example, 21 fields give size
			// ((21-3)/2)-1 = 8 with block true, and 20 fields give size (20-4)/2 = 8 with block
			// false.
			if (fields % 2 == 1) {
				size = ((fields - 3) / 2) - 1;
				block = true;
			} else {
				size = (fields - 4) / 2;
				block = false;
			}
			// A size of -1 comes from a line of 3 fields (odd) or 2 fields (even); that is
			// rejected here before any field is read by position.
			if (size == -1) {
				throw new PrinterException(MessageBundle.getInstance().getText("TFiscalPrinterThermal102.Przeslana_przez_drukarke_linia_statusu_ma_nieprawidlowa_ilosc_pol._Dopuszczalne,_to_parzyste_liczby_z_zakresu_12-24.")); 
			}
			String str = TextUtils.field(s, 0, ";/").replace("", "");
			state.statusCode = Integer.valueOf(str);
			state.mode = Integer.valueOf(TextUtils.field(s, 1, ";/"));
			state.flags = Integer.valueOf(TextUtils.field(s, 2, ";/"));
			state.sequence = Integer.valueOf(TextUtils.field(s, 3, ";/"));
			state.surchargeTotal = Integer.valueOf(TextUtils.field(s, 4, ";/"));
			// Field 5 is skipped; the fixed header occupies fields 0 to 8, and the variable part
			// starts at field 9.
			state.lineCount = Integer.valueOf(TextUtils.field(s, 6, ";/"));
			state.taxRateCount = Integer.valueOf(TextUtils.field(s, 7, ";/"));
			state.errorStatus = Integer.valueOf(TextUtils.field(s, 8, ";/"));
			int pos = 9;
			// Copies size rate fields into state.taxRates[0..size-1]; pos stays 9 so that later
			// offsets can be computed from pos + size.
			for (int i = 9; i < pos + size; i++) {
				state.taxRates[i - 9] = Decimals.parse(TextUtils.field(s, i, ";/"));
			}
			// When the extra block is present and a slot is still free below index 7, that slot
			// gets the exempt marker 100, so it is reported as an exempt rate even though the
			// device sent no rate for it.
			if (block && size < 7) {
				state.taxRates[size] = Decimals.ofInt(100);
			}
			// The net total comes directly after the last rate field; for size 5 it is field 14.
			state.netTotal = Integer.valueOf(TextUtils.field(s, pos + size, ";/"));
			// Item amounts follow the net total, one per rate, plus one more for the exempt slot
			// added above. With size 5 and block set, fields 15 to 20 land in itemAmounts[0..5],
			// because the index i - pos - size - 1 is i - 15.
			int i = pos + size + 1;
			int j = i + size;
			if (block && size < 7) {
				j++;
			}
			for (; i < j; i++) {
				state.itemAmounts[i - pos - size - 1] = Decimals.parse(TextUtils.field(s, i, ";/"));
			}
			// The fields are recounted with the same delimiters used for reading, so that the last
			// two positions are counted in the way field() indexes them.
			fields = TextUtils.countFields(s, ";/");
			// Gross total and cashier name are taken from the end of the line, so their positions
			// do not depend on size or block.
			state.grossTotal = Decimals.parse(TextUtils.field(s, fields - 2, ";/"));
			state.cashierName = TextUtils.field(s, fields - 1, ";/");
			if (full) {
				sendCommand(buildCommand(""));
				s = readResponse("");
				// The second response holds seven non-fiscal amounts at fields 9 to 15, stored as
				// nonFiscalAmounts[0..6] and matched to rate slots by index.
				for (i = 9; i <= 15; i++) {
					state.nonFiscalAmounts[i - 9] = Decimals.parse(TextUtils.field(s, i, "/"));
				}
				sendCommand(buildCommand(""));
				s = readResponse("");
				// Only a six-field reply is taken as carrying a count total; any other shape
				// leaves -1, which buildStatus reads as "no count total".
				if (TextUtils.countFields(s, "/") == 6) {
					state.countTotal = Integer.valueOf(TextUtils.field(s, 1, ";/"));
				} else {
					state.countTotal = -1;
				}
			} else {
				state.countTotal = -1;
			}
		} catch (NumberFormatException e) {
			throw new PrinterException(e.getMessage(), e);
		}
	}

	/**
	 * Refreshes the full status and converts it into a PrinterInfo; messageType does not affect
	 * the result. The item count given to the constructor is the number of rate slots not marked
	 * 101, so it matches how many addFiscalItem and addNonFiscalItem calls follow.
	 */
	@Override
	public ReceiptFormat buildStatus(int messageType) throws PrinterException {
		Decimal income = Decimals.ofInt(0);
		Decimal discount = Decimals.ofInt(0);
		Decimal paid = Decimals.ofInt(0);
		refreshStatus();
		int itemsCount = 0;
		for (Decimal taxRates : state.taxRates) {
			if (taxRates.compareTo2(Decimals.ofInt(101)) != 0) {
				itemsCount++;
			}
		}
		PrinterInfo info = new PrinterInfo(itemsCount, "Posnet Thermal 1.02");
		info.netTotal = state.netTotal;
		info.hasTaxRates = true;
		// countTotal is -1 after a short status read or an unexpected reply, and in that case
		// hasCountTotal keeps whatever PrinterInfo sets by default.
		if (state.countTotal != -1) {
			info.countTotal = state.countTotal;
			info.hasCountTotal = true;
		}
		info.totalDue = Decimals.copyOf(state.grossTotal);
		info.hasDiscount = true;
		int cnt = 0;
		// cnt numbers only the reported items 0, 1, 2..., while the letter comes from the slot
		// index, so a skipped slot leaves a gap in letters but not in item numbers.
		for (int taxRates = 0; taxRates < state.taxRates.length; taxRates++) {
			if (state.taxRates[taxRates].compareTo2(Decimals.ofInt(101)) != 0) {
				boolean exempt;
				Decimal taxRate;
				// The exempt marker 100 is reported as a 0% rate with the exempt flag set; with
				// it, the divisor below is 1 and the net amount equals the gross amount.
				if (state.taxRates[taxRates].compareTo2(Decimals.ofInt(100)) == 0) {
					taxRate = Decimals.ofInt(0);
					exempt = true;
				} else {
					taxRate = Decimals.copyOf(state.taxRates[taxRates]);
					exempt = false;
				}
				// Net is gross divided by 1 + rate/100: for rate 23 the divisor is 1.2300, so a
				// gross of 123.00 gives a net of 100.00, rounded to two places.
				Decimal divisor = taxRate.divide(Decimals.HUNDRED, 4).add2(Decimals.ofInt(1));
				// The letter is 'A' plus the slot index, so slot 0 is A and slot 2 is C.
				info.addFiscalItem(cnt, taxRate, exempt, (char) (65 + taxRates),
						state.itemAmounts[taxRates].divide(divisor, 2), state.itemAmounts[taxRates]);
				cnt++;
			}
		}
		info.hasSurcharge = true;
		cnt = 0;
		// Same slot walk as the fiscal items, applied to the non-fiscal amounts read in full mode;
		// both loops must skip and number slots in the same way, so that the letters of the two
		// lists match.
		for (int taxRates = 0; taxRates < state.taxRates.length; taxRates++) {
			if (state.taxRates[taxRates].compareTo2(Decimals.ofInt(101)) != 0) {
				boolean exempt;
				Decimal taxRate;
				if (state.taxRates[taxRates].compareTo2(Decimals.ofInt(100)) == 0) {
					taxRate = Decimals.ofInt(0);
					exempt = true;
				} else {
					taxRate = Decimals.copyOf(state.taxRates[taxRates]);
					exempt = false;
				}
				Decimal divisor = taxRate.divide(Decimals.HUNDRED, 4).add2(Decimals.ofInt(1));
				info.addNonFiscalItem(cnt, taxRate, exempt, (char) (65 + taxRates),
						state.nonFiscalAmounts[taxRates].divide(divisor, 2), state.nonFiscalAmounts[taxRates]);
				cnt++;
			}
		}
		info.hasVoid = true;
		info.surchargeTotal = state.surchargeTotal;
		info.cashierName = state.cashierName;
		info.serialNumber = "";
		// Mode 1 is reported as fiscal, and any other value as training.
		info.mode = (state.mode == 1 ? ReceiptMode.FISCAL : ReceiptMode.TRAINING);
		info.hasCopy = true;
		info.hasCancel = true;
		info.hasReport = true;
		info.hasNip = true;
		return info;
	}

	/**
	 * Converts the text from UTF-8 to the Mazovia code page, which is the encoding this device
	 * prints in, and then applies the character replacements before the text is sent.
	 */
	@Override
	protected String encodeText(String text) {
		return TextUtils.convert(text, TextUtils.Charset.UTF8, TextUtils.Charset.MAZOVIA).replaceAll("", "_")
				.replaceAll("", "");
	}

	/**
	 * Returns a small object that captures the code, so isKnownError and getMessage always
	 * describe the same error.
	 */
	@Override
	protected ErrorMessages getErrorMessage(final int code) {
		return new ErrorMessages() {
			@Override
			public boolean isKnownError() {
				// Known codes are 52–58, 82–84, 99, 500, 502, 503, 1000–1076, 1083–1120 and
				// 1500–1522. Callers should check this before trusting getMessage, because
				// getMessage also returns a value for codes outside these ranges.
				return ((code >= 52 && code <= 58) || (code >= 82 && code <= 84) || code == 99 || code == 500
						|| code == 502 || code == 503 || (code >= 1000 && code <= 1076) || (code >= 1083 && code <= 1120)
						|| (code >= 1500 && code <= 1522));
			}

			@Override
			public String getMessage() {
				// Some messages come from the message bundle by key, and others are literal Polish
				// text. Codes that are known but have no text here return the same value as an
				// unmatched code.
				switch (code) {
				case 99:
					return "Niedozwolony rozkaz";
				case 500:
					return "";
				case 9999:
					return MessageBundle.getInstance().getText("TFiscalPrinterNovitusQuarto.Blad_fatalny_drukarki");
				case 502:
					return "";
				case 503:
					return "***Rabat zabroniony";
				case 52:
					return MessageBundle.getInstance().getText("TFiscalPrinterNovitusQuarto.Niepusta_tablica_wycen");
				case 53:
					return MessageBundle.getInstance().getText("TFiscalPrinterNovitusQuarto.Wartosc_niezgodna_z_wycena");
				case 54:
					return MessageBundle.getInstance().getText("TFiscalPrinterNovitusQuarto.Brak_wyceny_leku");
				case 55:
					return MessageBundle.getInstance().getText("TFiscalPrinterNovitusQuarto.Brak_opisu_leku");
				case 56:
					return MessageBundle.getInstance().getText("TFiscalPrinterNovitusQuarto.Blad_kwoty_OPLATA");
				case 57:
					return MessageBundle.getInstance().getText("TFiscalPrinterNovitusQuarto.Przepelnienie_tablicy_wycen");
				case 58:
					return MessageBundle.getInstance().getText("TFiscalPrinterNovitusQuarto.Paragon_offline_pelny");
				case 82:
					return MessageBundle.getInstance().getText("TFiscalPrinterNovitusQuarto.Niedozwolony_rozkaz");
				case 83:
					return MessageBundle.getInstance().getText("TFiscalPrinterNovitusQuarto.Zla_wartosc_kaucji");
				case 84:
					return MessageBundle.getInstance().getText("TFiscalPrinterNovitusQuarto.Przekroczona_liczba_wyslanych_napisow");
				case 1000:
					return MessageBundle.getInstance().getText("TFiscalPrinterNovitusQuarto.Blad_inicjalizacji");
				case 1001:
					return MessageBundle.getInstance().getText("TFiscalPrinterNovitusQuarto.Uszkodzenie_pamieci_RAM");
				case 1002:
					return MessageBundle.getInstance().getText("TFiscalPrinterNovitusQuarto.Paragon_jest_juz_rozpoczety");
				case 1003:
					return MessageBundle.getInstance().getText("TFiscalPrinterNovitusQuarto.Brak_identyfikatora_stawki_PTU");
				case 1004:
					return MessageBundle.getInstance().getText("TFiscalPrinterNovitusQuarto.Nieprawidlowy_rabat");
				case 1005:
					return MessageBundle.getInstance().getText("TFiscalPrinterNovitusQuarto.Nieprawidlowe_dane");
				case 1006:
					return MessageBundle.getInstance().getText("TFiscalPrinterNovitusQuarto.Drukarka_nie_jest_w_trybie_fiskalnym");
				case 1007:
					return MessageBundle.getInstance().getText("TFiscalPrinterNovitusQuarto.Nie_zaprogramowane_stawki_PTU");
				case 1008:
					return MessageBundle.getInstance().getText("TFiscalPrinterNovitusQuarto.Pamiec_fiskalna_pelna");
				case 1009:
					return MessageBundle.getInstance().getText("TFiscalPrinterNovitusQuarto.Nieprawidlowa_suma_kontrolna_pamieci_RAM");
				case 1010:
					return MessageBundle.getInstance().getText("TFiscalPrinterNovitusQuarto.Nieprawidlowa_suma_kontrolna_bazy_danych");
				case 1011:
					return MessageBundle.getInstance().getText("TFiscalPrinterNovitusQuarto.Nieprawidlowa_suma_kontrolna_naglowka");
				case 1012:
					return MessageBundle.getInstance().getText("TFiscalPrinterNovitusQuarto.Nieprawidlowa_suma_kontrolna_nazwy_kasjera");
				case 1013:
					return MessageBundle.getInstance().getText("TFiscalPrinterNovitusQuarto.Nieprawidlowa_suma_kontrona_numeru_kasy");
				case 1014:
					return MessageBundle.getInstance().getText("TFiscalPrinterNovitusQuarto.Nie_powiodlo_sie_uaktualnienie_danych");
				case 1015:
					return MessageBundle.getInstance().getText("TFiscalPrinterNovitusQuarto.Nie_zaprogramowany_numer_unikatowy");
				case 1016:
					return MessageBundle.getInstance().getText("TFiscalPrinterNovitusQuarto.Brak_pamieci_fiskalnej");
				case 1017:
					return MessageBundle.getInstance().getText("TFiscalPrinterNovitusQuarto.Brak_mechanizmu_drukujacego");
				case 1018:
					return MessageBundle.getInstance().getText("TFiscalPrinterNovitusQuarto.Brak_wyswietlacza");
				case 1019:
					return MessageBundle.getInstance().getText("TFiscalPrinterNovitusQuarto.Pamiec_fiskalna_zostala_wymieniona");
				case 1020:
					return MessageBundle.getInstance().getText("TFiscalPrinterNovitusQuarto.Identyczne_stawki_PTU_sa_juz_zaprogramowane");
				case 1021:
					return MessageBundle.getInstance().getText("TFiscalPrinterNovitusQuarto.Urzadzenie_jest_w_trybie_tylko_do_odczytu");
				case 1022:
					return MessageBundle.getInstance().getText("");
				case 1023:
					return MessageBundle.getInstance().getText("TFiscalPrinterNovitusQuarto.Nieprawidlowy_rozkaz");
				case 1024:
					return MessageBundle.getInstance().getText("TFiscalPrinterNovitusQuarto.Nieprawidlowy_zakres_raportu");
				case 1025:
					return MessageBundle.getInstance().getText("TFiscalPrinterNovitusQuarto.Brak_danych_raportu_w_podanym_zakresie");
				case 1026:
					return MessageBundle.getInstance().getText("TFiscalPrinterNovitusQuarto.Przepelnienie_bufora_transmisji");
				case 1027:
					return MessageBundle.getInstance().getText("TFiscalPrinterNovitusQuarto.Niezakonczony_tryb_fiskalny");
				case 1028:
					return MessageBundle.getInstance().getText("TFiscalPrinterNovitusQuarto.Uszkodzenie_pamieci_fiskalnej");
				case 1029:
					return MessageBundle.getInstance()
							.getText("TFiscalPrinterNovitusQuarto.Przekroczony_limit_ograniczen_pamieci_fiskalnej");
				case 1030:
					return MessageBundle.getInstance().getText("TFiscalPrinterNovitusQuarto.Uszkodzona_mapa_pamieci_fiskalnej");
				case 1031:
					return MessageBundle.getInstance().getText("TFiscalPrinterNovitusQuarto.Rozkaz_wyslany_w_niewlasciwym_trybie");
				case 1032:
					return MessageBundle.getInstance().getText("TFiscalPrinterNovitusQuarto.Nieprawidlowy_wskaznik_ramki");
				case 1033:
					return MessageBundle.getInstance().getText("TFiscalPrinterNovitusQuarto.Pamiec_fiskalna_jest_zajeta");
				case 1034:
					return MessageBundle.getInstance().getText("TFiscalPrinterNovitusQuarto.Drukarka_fiskalna_jest_zajeta");
				case 1035:
				case 1036:
					return "?";
				case 1037:
					return MessageBundle.getInstance().getText("TFiscalPrinterNovitusQuarto.Brak_papieru");
				case 1038:
					return MessageBundle.getInstance().getText("TFiscalPrinterNovitusQuarto.Blad_zapisu_kopii_elektronicznej");
				case 1039:
					return MessageBundle.getInstance().getText("TFiscalPrinterNovitusQuarto.Blad_instalacji_karty_pamieci");
				case 1040:
					return MessageBundle.getInstance().getText("TFiscalPrinterNovitusQuarto.Karta_pamieci_zostala_zamknieta");
				case 1041:
					return MessageBundle.getInstance().getText("");
				case 1042:
					return MessageBundle.getInstance().getText("TFiscalPrinterNovitusQuarto.Pamiec_podreczna_pelna");
				case 1043:
					return MessageBundle.getInstance().getText("");
				case 1044:
					return MessageBundle.getInstance().getText("");
				case 1045:
					return MessageBundle.getInstance().getText("TFiscalPrinterNovitusQuarto.Brak_karty");
				case 1046:
					return MessageBundle.getInstance().getText("TFiscalPrinterNovitusQuarto.Brak_danych");
				case 1047:
					return MessageBundle.getInstance().getText("TFiscalPrinterNovitusQuarto.Brak_gotowosci_karty");
				case 1048:
					return MessageBundle.getInstance().getText("TFiscalPrinterNovitusQuarto.Blad_zamkniecia_karty");
				case 1049:
					return MessageBundle.getInstance().getText("TFiscalPrinterNovitusQuarto.Blad_otwarcia_karty");
				case 1050:
					return MessageBundle.getInstance().getText("TFiscalPrinterNovitusQuarto.Blad_pliku_id.txt");
				case 1051:
					return MessageBundle.getInstance().getText("TFiscalPrinterNovitusQuarto.Blad_pliku_no.txt");
				case 1052:
					return MessageBundle.getInstance().getText("TFiscalPrinterNovitusQuarto.Blad_odtwarzania_bazy_plikow");
				case 1053:
					return MessageBundle.getInstance().getText("TFiscalPrinterNovitusQuarto.Blad_hasla_karty_pamieci");
				case 1054:
					return MessageBundle.getInstance().getText("TFiscalPrinterNovitusQuarto.Brak_dostepu");
				case 1055:
					return MessageBundle.getInstance().getText("TFiscalPrinterNovitusQuarto.Blad_pamieci_podrecznej");
				case 1056:
					return MessageBundle.getInstance().getText("TFiscalPrinterNovitusQuarto.Blad_pamieci_podrecznej");
				case 1057:
					return MessageBundle.getInstance().getText("TFiscalPrinterNovitusQuarto.Blad_bazy_kart_kopii_elektronicznej");
				case 1058:
					return MessageBundle.getInstance().getText("TFiscalPrinterNovitusQuarto.Blad_bazy_plikow_kopii_elektronicznej");
				case 1059:
				case 1060:
					return "";
				case 1061:
					return "B\u0142\u0105d formatowania karty pami\u0119ci";
				case 1062:
					return "B\u0142\u0105d dost\u0119pu wew. karty pami\u0119ci";
				case 1063:
					return "B\u0142\u0105d linii wew. kopii elektron.";
				case 1064:
					return "B\u0142\u0105d weryf.wew. kopii elektron.";
				case 1065:
					return "Brak bie\u017c\u0105cej karty pami\u0119ci";
				case 1066:
					return "B\u0142\u0105d stanu kopii zapasowej";
				case 1067:
					return "B\u0142\u0105d podpisu kopii zapasowej";
				case 1068:
					return "B\u0142\u0105d danych weryf. zapisu";
				case 1069:
					return "";
				case 1070:
					return "";
				case 1071:
					return "";
				case 1072:
					return "";
				case 1073:
					return "";
				case 1074:
					return "B\u0142\u0119dna grafika wydruku";
				case 1075:
					return "B\u0142\u0119dna grafika";
				case 1076:
					return "Grafika ju\u017c zaprogramowana";
				case 1083:
					return "";
				case 1084:
					return "Niedozwolona wersja programu";
				case 1085:
					return "";
				case 1086:
					return "";
				case 1087:
					return "B\u0142\u0105d \u017ar\u00f3d\u0142a pami\u0119ci podr\u0119cznej";
				case 1088:
					return "Brak pami\u0119ci chronionej";
				case 1089:
					return "B\u0142\u0105d pami\u0119ci chronionej";
				case 1090:
					return "Brak miejsca w pliku wymiany";
				case 1091:
					return "B\u0142\u0105d bazy spisu tre\u015bci";
				case 1092:
					return "";
				case 1093:
					return "B\u0142\u0105d stanu statusu proces\u00f3w";
				case 1094:
					return "B\u0142\u0105d konfiguracji harmonogram\u00f3w";
				case 1095:
					return "B\u0142\u0105d fiskalizacji";
				case 1096:
					return "B\u0142\u0105d po\u0142\u0105czenia z TPM";
				case 1097:
					return "B\u0142\u0105d serwera DNS";
				case 1098:
					return "Brak/b\u0142\u0119dny numer NIP nabywcy";
				case 1099:
					return "B\u0142\u0105d zapisu pami\u0119ci chronionej";
				case 1100:
					return "Blokada sprzeda\u017cy";
				case 1101:
					return "";
				case 1102:
					return "B\u0142\u0105d dost\u0119pu do pami\u0119ci chronionej";
				case 1103:
					return "Brak certyfikat\u00f3w w MK";
				case 1104:
					return "";
				case 1105:
					return "B\u0142\u0119dna suma kontrolna programu/programu PF";
				case 1106:
					return "";
				case 1107:
					return "Brak aktualizacji do zainstalowania";
				case 1108:
					return "Brak pod\u0142\u0105czonego zasilania";
				case 1109:
					return "B\u0142\u0105d numeru faktury";
				case 1110:
					return "B\u0142\u0105d zapisu certyfikat\u00f3w";
				case 1111:
					return "Osi\u0105gni\u0119to limit zerowa\u0144 RAM";
				case 1112:
					return "Proces fiskalizacji zako\u0144czony";
				case 1113:
					return "";
				case 1114:
					return "B\u0142\u0105d zapisu do pami\u0119ci fiskalnej";
				case 1115:
					return "Narzut zabroniony";
				case 1116:
					return "Wykonaj zaleg\u0142y raport dobowy";
				case 1117:
					return "";
				case 1118:
					return "Osi\u0105gni\u0119to maksymaln\u0105 liczb\u0119 pozycji biletowych";
				case 1119:
					return "Wydruk z pami\u0119ci chronionej jest otwarty";
				case 1120:
					return "Wydruk z pami\u0119ci chronionej nie jest otwarty";
				case 1500:
					return "Bazy zapasowej spisu tre\u015bci";
				case 1501:
					return "Pami\u0119\u0107 chroniona pe\u0142na";
				case 1502:
					return "Weryfikacji pami\u0119ci chronionej";
				case 1503:
					return "Zmiana adresu serwera zablokowana";
				case 1504:
					return "";
				case 1505:
					return "B\u0142\u0119dna suma kontrolna programu PF";
				case 1506:
					return "";
				case 1507:
					return "Nieprawid\u0142owe napi\u0119cie drukarki";
				case 1508:
					return "Nieprawid\u0142owe pod\u0142\u0105czenie drukarki";
				case 1509:
					return "";
				case 1510:
					return "Zbyt d\u0142ugi tekst linii dodatkowych";
				case 1511:
					return "";
				case 1512:
					return "Refundacja zabroniona";
				case 1513:
					return "";
				case 1516:
					return "Funkcje apteczne zablokowane";
				case 1517:
					return "Funkcje biletowe zablokowane";
				case 1518:
					return "";
				case 1519:
					return "Brak raportu dobowego";
				case 1520:
					return "";
				case 1521:
					return "";
				case 1522:
					return "B\u0142\u0119dna suma kontrolna ID transakcji";
				// Codes not listed, such as 1077–1082 or 1514–1515, fall through to the shared
				// fallback return below.
				default:
					break;
				}
				return "";
			}
		};
	}

	/**
	 * Runs the base reset first, so that inherited state is cleared before the device-specific
	 * command is sent.
	 */
	@Override
	public void resetState() throws PrinterException {
		super.resetState();
		sendCommand(buildCommand(""));
	}
}
