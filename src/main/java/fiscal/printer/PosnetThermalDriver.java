/*
 * Drives a thermal fiscal printer over a serial link by overriding hooks of InnovaMarketPrinterV2:
 * status parsing, kitchen-order printing, receipt-info building, readiness polling and port
 * opening. readStatus fills the shared printerState from two query replies, and buildDocument
 * calls it first so the counters, VAT rates and totals it copies out are fresh. visit lays out a
 * kitchen order as a sequence of two-column printLine calls between beginDocument and endDocument.
 * waitForReady calls ensurePortOpen first and then polls a one-byte status, and ensurePortOpen
 * re-reads printer parameters at most every ten minutes.
 */
package fiscal.printer;

import app.decimal.Decimal;
import app.decimal.Decimals;
import app.document.Document;
import app.document.DocumentException;
import app.logging.Logger;
import order.type.OrderType;
import app.prefs.Preferences;
import app.serial.SerialPort;
import app.serial.SerialPortException;
import app.util.TextUtils;

class PosnetThermalDriver extends InnovaMarketPrinterV2{

	protected String prefix = "";

	public PosnetThermalDriver(Preferences config, Preferences defaultConfig, Logger logger, SerialPort port) {
		super(config, defaultConfig, logger, port);
	}

	/**
	 * Sends a status query and splits the reply by position, so the field order below must match
	 * the reply layout. VAT rates, fiscal totals and later fields shift with vatQuantity, which
	 * comes from the number of "/"-separated tokens.
	 */
	@Override
	protected void readStatus() throws PrinterException {

		int tokenCount;
		int vatQuantity;
		boolean evenElements = false;
		String strln;

		try {
			writeCommand("");
			strln = readAnswer();

			printerState.clear();
			tokenCount = TextUtils.countTokens(strln, "/");

			// The flag is set when the token count is odd. With 15 tokens it is set and
			// vatQuantity is ((15-3)/2)-1 = 5; with 16 tokens it is clear and vatQuantity is
			// (16-4)/2 = 6. A count of 2 or 3 gives -1, which is rejected below.
			vatQuantity = (evenElements = tokenCount % 2 == 1) ? (((tokenCount - 3) / 2) - 1) : ((tokenCount - 4) / 2);

			if (vatQuantity == -1)
				throw new PrinterException(MessageBundle.getInstance().getString(
						"TFiscalPrinterThermal102.Przeslana_przez_drukarke_linia_statusu_ma_nieprawidlowa_ilosc_pol._Dopuszczalne,_to_parzyste_liczby_z_zakresu_12-24."));

			int i = 0;
			String temp = "";

			temp = TextUtils.getToken(strln, i++, ";/").replace(
					"", "");
			printerState.statusFlags = Integer.valueOf(temp);

			temp = TextUtils.getToken(strln, i++, ";/");
			printerState.fiscalMode = Integer.valueOf(temp);

			temp = TextUtils.getToken(strln, i++, ";/");
			printerState.transactionState = Integer.valueOf(temp);

			temp = TextUtils.getToken(strln, i++, ";/");
			printerState.errorCode = Integer.valueOf(temp);

			temp = TextUtils.getToken(strln, i++, ";/");
			printerState.documentNumber = Integer.valueOf(temp);

			i++; // ominiecie pola nr 5

			temp = TextUtils.getToken(strln, i++, ";/");
			printerState.resetCount = Integer.valueOf(temp);

			temp = TextUtils.getToken(strln, i++, ";/");
			printerState.reportCount = Integer.valueOf(temp);

			temp = TextUtils.getToken(strln, i++, ";/");
			printerState.lineCount = Integer.valueOf(temp);

			// Tokens 9 through vatQuantity+8 become vatRates[0..vatQuantity-1]. The loop leaves i
			// at vatQuantity+9, which is where the fiscal counter is read.
			for (; i < vatQuantity + 9; i++) {
				temp = TextUtils.getToken(strln, i, ";/");
				printerState.vatRates[i - 9] = Decimals.parse(temp);
			}

			// When the flag is set, an extra rate of 100 is stored after the parsed ones.
			// buildDocument maps a rate of 100 to a zero rate with the zero-VAT mark.
			if (evenElements) {
				printerState.vatRates[vatQuantity] = Decimals.valueOf(100);
			}

			temp = TextUtils.getToken(strln, i++, ";/");
			printerState.fiscalCounter = Integer.valueOf(temp);

			int first = i;
			// Reads one total per parsed rate, plus one more for the extra slot added above,
			// starting right after the fiscal counter.
			for (; i < first + vatQuantity + (evenElements ? 1 : 0); i++) {
				temp = TextUtils.getToken(strln, i, ";/");
				printerState.fiscalTotals[i - first] = Decimals.parse(temp);
			}

			// Counts tokens again with both ";" and "/" as delimiters. The returns total and the
			// unique number are always the last two tokens, whatever the number of VAT fields.
			tokenCount = TextUtils.countTokens(strln, ";/");
			printerState.returnsTotal = Decimals.parse(TextUtils.getToken(strln, tokenCount - 2, ";/"));
			printerState.uniqueNumber = TextUtils.getToken(strln, tokenCount - 1, ";/");

			// A second query supplies the non-fiscal counter at token 1 and seven non-fiscal
			// totals at tokens 2 to 8.
			writeCommand("");
			strln = readAnswer();

			// ustawienia nonFiscalCounter
			printerState.nonFiscalCounter = Integer.valueOf(TextUtils.getToken(strln, 1, ";/"));

			// ustawienia nonFiscalTotals
			for (i = 2; i <= 8; i++) {
				temp = TextUtils.getToken(strln, i, ";/");
				printerState.nonFiscalTotals[i - 2] = Decimals.parse(temp);
			}

		}  catch (NumberFormatException ex) {
			// Integer.valueOf on a malformed token throws NumberFormatException, which is
			// rewrapped so callers only handle PrinterException.
			throw new PrinterException(ex.getMessage(), ex);
		}
	}

	/**
	 * Builds the kitchen order as two-column lines, each passed to printLine(45, 3, ...): header
	 * data, a framed item table with groups, comments and modifiers, then the order comment. Any
	 * PrinterException becomes a DocumentException.
	 */
	@Override
	public void visit(Document document) throws DocumentException {

		try {
			boolean isTakeAway = false;
			boolean isReversal = false;
			String delivery = "";

			String item, itemDesc;
			String modValue, addValue;
			int lastGroup, currentGroup;
			String modifiers[];
			int nazwaLen = 24;

			String line;

			beginDocument(45, 0);

			printLine(45, 3, new String[]{"", ""});
			line = "     ZAM" + "\u00d3" + "WIENIE KUCHENNE";
			line = convert(line);
			printLine(45, 3, new String[]{line, ""});
			printLine(45, 3, new String[]{"", ""});

			// kasa
			if (document.getRegisterId() == -1) {
				isTakeAway = true;
			} else {
				isTakeAway = false;
			}
			printLine(45, 3, new String[]{"Kasa: " + (isTakeAway ? "" : "" + document.getRegisterName()), ""});

			printLine(45, 3, new String[]{document.getDate() + "", ""});

			// time
			printLine(45, 3, new String[]{"Czas: " + document.getTime().toText(""), ""});

			// Check if takeaway or delivery order
			if (document.getOrderType() == OrderType.EAT_IN) {
				printLine(45, 3, new String[]{convert(""), ""});
			} else if (document.getOrderType() == OrderType.TAKEAWAY) {
				printLine(45, 3, new String[]{convert("Na wynos"), ""});
			} else {
				if (document.getDriver() != null && document.getDriver().length() > 0) {
					delivery = document.getDriver();

					// The driver value is compared case-insensitively, so "CustomerPickup" also
					// prints the pickup line instead of a driver name.
					if (delivery.toLowerCase().equals("customerpickup")) {
						printLine(45, 3, new String[]{convert("Odbi" + "\u00f3" + "r w" + "\u0142" + "asny"), ""});
					} else {
						printLine(45, 3, new String[]{convert("Kierowca: " + document.getDriver()), ""});
					}
				}
			}

			// Numer pagera
			if (document.getPagerNumber() != null && document.getPagerNumber().length() > 0) {
				printLine(45, 3, new String[]{convert("Numer pagera: " + document.getPagerNumber()), ""});
			}			

			printLine(45, 3, new String[]{"", ""});

			if (isTakeAway) {
				printLine(45, 3, new String[]{convert(""), ""});
			} else {
				printLine(45, 3, new String[]{convert("Zlecenie nr"), document.getOrderNumber()});
			}

			// Napis STOL, jesli wystepuje
			if (document.getTableNumber() != null && document.getTableNumber().length() > 0
					&& !document.getTableNumber().equals("-1")) {
				printLine(45, 3, new String[]{"Stolik nr", document.getTableNumber()});
			}

			if (document.getUserName() != null && document.getUserName().length() > 0) {
				printLine(45, 3, new String[]{convert(document.getUserName()), ""});
			} else {
				printLine(45, 3, new String[]{"", ""});
			}
			
			// Jesli anulowano to zaznacz to
			if (document.isCancelled()) {
				printLine(45, 3, new String[]{"Anulowano", ""});
				isReversal = true;
			} else {
				isReversal = false;
			}

			// Jesli aktualizacja to dopisz linie
			if (document.isTableUpdated() && !document.isCancelled()) {
				printLine(45, 3, new String[]{convert("Zaktualizowano nr stolika"), ""});
			}

			// Sprawdz czy nastapily zmiany
			if (document.isModified() && !document.isCancelled()) {
				printLine(45, 3, new String[]{convert("Nast" + "\u0105" + "pi" + "\u0142" + "y zmiany"), ""});
			}
			
			if(document.isError()){
				printLine(45, 3, new String[]{convert(""), ""});
			}

			// naglowek
			printLine(45, 3, new String[]{"", ""});
			// The rules are 24 dashes for the name column (nazwaLen) and 11 for the quantity
			// column. Item rows use the same widths so the columns line up.
			printLine(45, 3, new String[]{TextUtils.padRight("", nazwaLen, nazwaLen, '-'),
					TextUtils.padRight("", 11, 11, '-')});
			printLine(45, 3, new String[]{convert(" PRODUKT                "), ""});
			printLine(45, 3, new String[]{TextUtils.padRight(
					"", nazwaLen, nazwaLen, '-'), TextUtils.padRight("", 11, 11, '-')});

			int doneItemsIndex = 0;
			boolean omitItem;
			lastGroup = 0;

			// artykuly
			document.prepareItems();
			while (doneItemsIndex < document.getItemCount()) {
				omitItem = false;

				// An item is omitted, meaning it prints without a quantity, when its non-null key
				// equals the key of any skipped item.
				for (int i = 0; i < document.getSkippedItems().length; i++) {
					if (document.getItem(doneItemsIndex).getKey() != null
							&& (document.getItem(doneItemsIndex).getKey()
									.equals(document.getSkippedItems()[i].getKey()))) {
						omitItem = true;
					}
				}

				modifiers = document.getItem(doneItemsIndex).getModifiers();
				// Grouping
				currentGroup = document.getItem(doneItemsIndex).getGroup();
				// nazwa
				item = convert(document.getItem(doneItemsIndex).getName());

				// The "##" mark applies only to items that are not omitted. A "-" prefix is added
				// for returns, or for items whose only change is the gastro comment, and goes
				// before any "##".
				if (document.getItem(doneItemsIndex).isMarked() && !omitItem) {
					item = "## " + item;
				}
				if (document.getItem(doneItemsIndex).isReturn()) {
					item = "-" + item;
				} else if (document.getItem(doneItemsIndex).isChangedOnlyGastroComment()) {
					item = "-" + item;
				}

				String count = "";
				String itemName;
				String priceStr = "";

				if (document.getItem(doneItemsIndex).getQuantity() != null) {
					// Because && binds tighter, this reads !((free && state "Normal") ||
					// reversal). A free item in state "Normal", or any item of a cancelled order,
					// gets an empty quantity, as do omitted items and items with id -6.
					if (!(document.getItem(doneItemsIndex).isFree() && "Normal"
							.equals(document.getItem(doneItemsIndex)
									.getItemState()) || isReversal)) {
						if (!omitItem) {
							if (document.getItem(doneItemsIndex).getItemId() != -6) {
								Decimal price = document.getItem(doneItemsIndex).getQuantity();

								// On a modified document the sign becomes a separate prefix and
								// the value is printed unsigned. For example, quantity -2 gives
								// count "-" and priceStr "2.000".
								if (document.isModified()) {
									count = price.isPositive() ? "+" : "-";
									if (price.isNegative()) {
										price = price.negate();
									}
								} else {
									count = "";
								}

								// Setting price string
								priceStr = price.format("0.000");
							}
						}
					}
				}

				// A separator is printed only when the group changes to a non-zero value. Group
				// 999 gets a bare centred "-", and only if the previous group was not 0. Any other
				// group prints "- N -".
				if (currentGroup != lastGroup && currentGroup != 0) {
					if (currentGroup == 999) {
						if (lastGroup != 0) {
							printLine(45, 3, new String[]{TextUtils.center("-", nazwaLen, ' '),
									"           "});
						}
					} else {
						printLine(45, 3, new String[]{TextUtils.center("- " + currentGroup
								+ " -", nazwaLen, ' '), "           "});
					}
				}

				// item name column
				itemName = item.trim();
				if (itemName.length() > nazwaLen) {
					// Names longer than 24 characters are cut to 21 and end with "...". Shorter
					// names are padded to 24 so the right column always starts at the same
					// position.
					itemName = itemName.substring(0, nazwaLen - 3).concat("...");
				} else {
					itemName = TextUtils.padRight(itemName, nazwaLen, nazwaLen, ' ');
				}

				// The count prefix is always a space plus the sign, so " +" leaves 9 characters
				// for the padded quantity text in the 11-character column.
				count = "" + " " + count;
				priceStr = TextUtils.padLeft(priceStr, 11 - count.length(), ' ');

				printLine(45, 3, new String[]{itemName, (count + priceStr)});

				// Comments
				itemDesc = document.getItem(doneItemsIndex).getDescription4();
				if (itemDesc != null && itemDesc.length() > 0) {
					// Item comments wrap at 20 characters. The first line gets the "  - " prefix
					// and later lines get four spaces, so the text lines up under the first line.
					String cLines[] = TextUtils.wrap(itemDesc, 20);
					String cPrefix = "  - ";
					for (int i = 0; i < cLines.length; i++) {
						printLine(45, 3, new String[]{TextUtils.padRight(cPrefix
								+ convert(cLines[i].replaceAll("", "")),
								nazwaLen, nazwaLen, ' '), "           "});
						cPrefix = "    ";
					}
				}
				// Modifiers
				if (!document.getItem(doneItemsIndex).isChangedOnlyGastroComment()) {
					if (modifiers != null) {
						for (int i = 0; i < modifiers.length; i++) {

							modValue = modifiers[i].replaceAll("", "");
							addValue = "  * " + convert(modValue);

							printLine(45, 3, new String[]{TextUtils.padRight(addValue, nazwaLen,
									nazwaLen, ' '), "           "});
						}
					}
				}

				// lastGroup must be updated after printing so the next item's separator check
				// compares against this item's group.
				lastGroup = currentGroup;
				doneItemsIndex++;
			}

			// naglowek
			printLine(45, 3, new String[]{TextUtils.padRight("", nazwaLen, nazwaLen, '-'),
					TextUtils.padRight("", 11, 11, '-')});

			// komentarz do zamowienia
			if (document.getComment() != null && document.getComment().length() > 0) {
				if (document.isCommentHighlighted()) {
					printLine(45, 3, new String[]{"## Komentarz", ""});
				} else {
					printLine(45, 3, new String[]{"Komentarz", ""});
				}
				// The order comment is wrapped at the name-column width of 24 and printed in the
				// left column only.
				String note[] = TextUtils.wrap(convert(document.getComment()), nazwaLen);
				for (int i = 0; i < note.length; i++) {
					printLine(45, 3, new String[]{note[i], ""});
				}
			}

			// stopka
			printLine(45, 3, new String[]{"", ""});

			endDocument(45);

		} catch (PrinterException ex) {
			throw new DocumentException(
					"B"
							+ "\u0142"
							+ "\u0105"
							+ "d podczas wydruku zam"
							+ "\u00f3"
							+ "wienia kuchennego",
					ex);
		}
	}

	/**
	 * Refreshes printerState and copies selected parts into a PrinterInfo according to the style
	 * bits: 1 for the counters, 2 for the returns total, 4 for the fiscal VAT table, 8 for receipt
	 * info and 16 for the non-fiscal VAT table. Bits can be combined, for example 5 gives counters
	 * plus the fiscal table.
	 */
	@Override
	public FiscalPrinter.ReceiptFormat buildDocument(int style) throws PrinterException {

		Decimal saleTotal = Decimals.valueOf(0);
		Decimal changeTotal = Decimals.valueOf(0);
		Decimal refundTotal = Decimals.valueOf(0);

		readStatus();
		
		int usedGroupsCount = 0;

		// zliczanie aktywnych grup
		for (Decimal val : printerState.vatRates) {
			// Rate slots equal to 101 are not counted as used groups and are skipped in both VAT
			// tables below.
			if (val.compareTo2(Decimals.valueOf(101)) != 0) {
				usedGroupsCount++;
			}
		}

		PrinterData.PrinterInfo info = new PrinterData.PrinterInfo(usedGroupsCount, "Posnet Thermal 1.02");

		// fiscal totals
		if ((style & 1) > 0) {

			info.fiscalCounter = printerState.fiscalCounter;
			info.hasFiscalCounter = true;
			info.nonFiscalCounter = printerState.nonFiscalCounter;
			info.hasNonFiscalCounter = true;

		}

		// returned goods total
		if ((style & 2) > 0) {
			info.returnsTotal = Decimals.copyOf(printerState.returnsTotal);
			info.hasReturnsTotal = true;
		}

		// fiscal vat table
		if ((style & 4) > 0) {
			int a = 0;
			boolean zeroVat;

			for (int i = 0; i < printerState.vatRates.length; i++) {
				if (printerState.vatRates[i].compareTo2(Decimals.valueOf(101)) != 0) {
					Decimal vat;
					if (printerState.vatRates[i].compareTo2(Decimals.valueOf(100)) == 0) {
						vat = Decimals.valueOf(0);
						zeroVat = true;
					} else {
						vat = Decimals.copyOf(printerState.vatRates[i]);
						zeroVat = false;
					}

					// Net is gross divided by (1 + rate/PERCENT_BASE), rounded to 2 places. A
					// factor of 1.23 turns a gross total of 123.00 into 100.00.
					Decimal vatFactor = vat.divide(Decimals.PERCENT_BASE, 4).add2(Decimals.valueOf(1));
					// a numbers only the included groups consecutively, while the letter keeps the
					// array position. If slots 0 and 2 are used, they become entries 0 and 1 with
					// letters 'A' and 'C'.
					info.addFiscalItem(a++, vat, zeroVat, (char) (i + 65),
							printerState.fiscalTotals[i].divide(vatFactor, 2), printerState.fiscalTotals[i]);
				}
			}
			info.hasFiscalItems = true;
		}

		// non fiscal vat table
		if ((style & 16) > 0) {
			int a = 0;
			boolean zeroVat;
			for (int i = 0; i < printerState.vatRates.length; i++) {
				if (printerState.vatRates[i].compareTo2(Decimals.valueOf(101)) != 0) {
					Decimal vat;
					if (printerState.vatRates[i].compareTo2(Decimals.valueOf(100)) == 0) {
						vat = Decimals.valueOf(0);
						zeroVat = true;
					} else {
						vat = Decimals.copyOf(printerState.vatRates[i]);
						zeroVat = false;
					}

					Decimal vatFactor = vat.divide(Decimals.PERCENT_BASE, 4).add2(Decimals.valueOf(1));
					info.addNonFiscalItem(a++, vat, zeroVat, (char) (i + 65),
							printerState.nonFiscalTotals[i].divide(vatFactor, 2), printerState.nonFiscalTotals[i]);
				}
			}
			info.hasNonFiscalItems = true;
		}

		// receipt info
		if ((style & 8) > 0) {
			info.documentNumber = printerState.documentNumber;
			info.uniqueNumber = printerState.uniqueNumber;
			info.description = "";
			// Fiscal mode 1 maps to FISCAL, and any other value to TRAINING.
			info.mode = (printerState.fiscalMode == 1) ? FiscalPrinter.ReceiptMode.FISCAL : FiscalPrinter.ReceiptMode.TRAINING;
			info.fullFiscalReport = true;
			info.nonFiscalReport = true;
			info.detailsReport = true;
			info.dailyReport = true;
		}
		return info;
	}

	/**
	 * Polls the printer by writing byte 0x10 and reading a status byte. Bit 0x01 means error, 0x02
	 * paper low and 0x04 ready. The loop repeats until ready is set and the other two bits are
	 * clear.
	 */
	@Override
	protected boolean waitForReady() throws PrinterException {

		ensurePortOpen();

		boolean result = false;

		boolean error = false;
		boolean paperLow = false;
		boolean ready = false;

		final long now = System.currentTimeMillis();
		int loops = 0;

		try {

			do {
				logEvent("", "", 1);

				// Sygnal sprawdzenia stanu drukarki
				prn.write((byte) 0x10, true);

				byte status;
				do {
					// Bytes equal to 0x11 are discarded, so the first other byte read is taken as
					// the status.
					status = prn.get();
				} while (status == 0x11);

				// Analiza odpowiedzi drukarki

				// Sprawdzenie czy urzadzenie odpowiada
				if (prn.getReadCount() == 0) {
					logEvent("", MessageBundle.getInstance().getString(
							"TFiscalPrinterInnovaDF1.(drukarka_nie_odpowiada)"), 0);
					throw new PrinterException(
							MessageBundle
									.getInstance()
									.getString("TFiscalPrinterInnovaDF1.Drukarka_nie_odpowiada"),
							createError(PrinterException.ErrorType.IO_ERROR, 0));
				}

				// error
				error = (status & 0x01) != 0;
				paperLow = (status & 0x02) != 0;
				ready = (status & 0x04) != 0;

				logEvent("", String.format("", Integer.toString(status, 2), ready, paperLow, error), 0);

				if (error) {

					logEvent("", MessageBundle.getInstance().getString(
							"TFiscalPrinterInnovaDF1.(ponowie_odczyt_DLE_z_powodu_ERRtrue)"), 0);

					TextUtils.sleep(5000);

					// Each error poll waits 5 seconds. The eleventh consecutive error pass throws,
					// so an error that persists gives up after about 55 seconds.
					if (++loops > 10) {

						logEvent("", MessageBundle.getInstance().getString(
								"TFiscalPrinterInnovaDF1.(wyjatek_z_powodu_ERRtrue)"), 0);
						throw new PrinterException(
								MessageBundle.getInstance().getString(""),
								createError(PrinterException.ErrorType.IO_ERROR, 0));
					}

					continue;
				}

				// While paper is low, the message window is shown once per second until the bit
				// clears or abortRequested is set, which throws.
				if (paperLow) {
					logEvent("", MessageBundle.getInstance().getString(
							"TFiscalPrinterInnovaDF1.(okienko_SPRAWDZ_PAPIER)"), 0);
					messageWindow.show(MessageBundle.getInstance().getString(
							"TFiscalPrinterInnovaDF1.SPRAWDZ_PAPIER"));
					TextUtils.sleep(1000);
					if (abortRequested) {
						throw new PrinterException(
								MessageBundle
										.getInstance()
										.getString("TFiscalPrinterInnovaDF1.SPRAWDZ_PAPIER"));
					}
				} else {
					// czekaj do 3 sekund na gotowosc drukarki
					if (ready || System.currentTimeMillis() <= now + 3000) {
						continue;
					}

					logEvent("", MessageBundle.getInstance().getString(
							"TFiscalPrinterInnovaDF1.(okienko_ODBLOKUJ_DRUKARKE)"), 0);

					messageWindow.show(MessageBundle
							.getInstance()
							.getString("TFiscalPrinterInnovaDF1.Odblokuj_drukarke"));
					TextUtils.sleep(1000);
					if (abortRequested) {
						throw new PrinterException(
								MessageBundle
										.getInstance()
										.getString("TFiscalPrinterInnovaDF1.Odblokuj_drukarke"));
					}
				}

				result = true;

			} while (ready == false || paperLow == true || error == true);

			return result;

		} catch (SerialPortException ex) {
			throw new PrinterException(
					MessageBundle
							.getInstance()
							.getString("TFiscalPrinterInnovaDF1.Drukarka_nie_odpowiada"),
					createError(PrinterException.ErrorType.IO_ERROR, 0));
		}

	}

	@Override
	public boolean needsSync() {
		return true;
	}

	/**
	 * Opens the link only if it is not already active. A port string containing ":" is passed to
	 * writeString instead of opening a serial device. Otherwise the device is opened at 9600 baud,
	 * 8 data bits, 1 stop bit and no parity.
	 */
	@Override
	protected void ensurePortOpen() throws PrinterException {

		if (prn.isActive()) {
			return;
		}

		try {
			if (port.contains(":")) {
				prn.writeString(port);
			} else {
				prn.open(port, SerialPort.BaudRate.BR__9600, SerialPort.DataBits.DATABITS_8,
						SerialPort.StopBits.STOPBITS_1, SerialPort.Parity.PARITY_NONE);
			}

			// DTR and RTS are raised and a timeout of 20000 is set after either kind of opening.
			prn.setDtr(true);
			prn.setRts(true);

			prn.setTimeout(20000);

		} catch (SerialPortException ex) {
			throw new PrinterException(MessageBundle.getInstance().getString(
					"TFiscalPrinterInnovaDF1.Blad_otwarcia_portu_komunikacyjnego"),
							createError(PrinterException.ErrorType.OPERATION_NOT_POSSIBLE, 0));

		}

		// When simulated and no clock source is set, one extra command is written right after
		// opening.
		if (isSimulated() && clockSource == null) {
			writeCommand(buildCommand(
					""));
		}

		// Co 10 minut odczytaj parametry drukarki
		final long tn = System.currentTimeMillis();
		// lastParamsRead throttles readParameters to once per 600000 ms, so the first call reads
		// only if lastParamsRead is more than ten minutes old.
		if (tn - 1000 * 60 * 10 > lastParamsRead) {
			lastParamsRead = tn;
			readParameters();
		}
	}

}
