/*
 * Drives a thermal fiscal printer over a serial port: it reads totals into the shared `state`,
 * reports them, and prints kitchen order tickets. `readTotals` sends three queries in a fixed
 * order and parses each reply into `state`. `getTotals` reads that state, retrying once, and
 * copies the groups selected by flag bits into a `PrinterInfo`. `visit` lays out a kitchen ticket
 * line by line through `printLine`, `printText`, `feedLines` and `cutPaper`. `reset` reads the
 * line width into the static `PrinterConfig.charsPerLine` that every layout here uses, and sends a
 * one-time init frame.
 */
package fiscal.printer;

import app.decimal.Decimal;
import app.decimal.Decimals;
import app.document.Document;
import app.document.DocumentException;
import app.logging.Logger;
import app.prefs.Preferences;
import app.serial.SerialPort;
import app.serial.SerialPortException;
import app.util.TextUtils;
import java.util.logging.Level;
import order.type.OrderType;

public class PosnetThermalPrinter2 extends KitchenOrderPrinter2 implements FiscalPrinter {

	/**
	 * Set to true at the end of `reset` whether or not the init frame succeeded, so the init frame
	 * is attempted only on the first `reset`.
	 */
	private boolean initialized;
	/**
	 * Simple class name of the port, matched case-insensitively in `reset` (for example against
	 * "bluetooth") to choose what happens after the init frame.
	 */
	private String portTypeName;
	
	private final int compactWidth;
	private final int wideWidth;

	private int lineIndex;
	private int columnIndex;
	private String[] lineBuffer = new String[8];

	PosnetThermalPrinter2(Preferences prefs, Preferences driverPreferences, Logger logger, SerialPort port) {
		super(prefs, driverPreferences, logger, port);
		this.initialized = false;
		this.compactWidth = 8;
		this.wideWidth = 22;
		this.lineIndex = 0;
		this.columnIndex = 0;
		this.portTypeName = port.getClass().getSimpleName();
		widthMode = "COMPACT";
	}

	@Override
	protected void readTotals() throws PrinterException {
		try {
			state.clear();
			sendFrame(buildFrame(""));
			String statusLine = readResponse("");
			String firmware = TextUtils.getToken(statusLine, 0, ";/").replace("", "");
			state.firmwareVersion = Integer.valueOf(firmware);
			state.fiscalMode = Integer.valueOf(TextUtils.getToken(statusLine, 1, ";/"));
			state.cashierNo = Integer.valueOf(TextUtils.getToken(statusLine, 2, ";/"));
			state.dayNo = Integer.valueOf(TextUtils.getToken(statusLine, 3, ";/"));
			state.surchargeTotal = Integer.valueOf(TextUtils.getToken(statusLine, 4, ";/"));
			state.serviceCount = Integer.valueOf(TextUtils.getToken(statusLine, 6, ";/"));
			state.errorCode = Integer.valueOf(TextUtils.getToken(statusLine, 7, ";/"));
			state.statusCode = Integer.valueOf(TextUtils.getToken(statusLine, 8, ";/"));
			// Tokens 1..7 fill `taxRates[0..6]`. These slots later become the letters A..G.
			for (int i = 1; i <= 7; i++) {
				state.taxRates[i - 1] = Decimals.parse(TextUtils.getToken(statusLine, i, "/"));
			}
			state.netTotal = Integer.valueOf(TextUtils.getToken(statusLine, 16, ";/"));
			// Tokens 9..15 fill `fiscalTotals[0..6]`, one per tax-rate slot.
			for (int i = 9; i <= 15; i++) {
				state.fiscalTotals[i - 9] = Decimals.parse(TextUtils.getToken(statusLine, i, "/"));
			}
			// Cash and date/time are taken counting back from the last token, so extra middle
			// fields don't shift them. For example, 20 tokens put cash at index 18 and date/time
			// at 19.
			int dateField = TextUtils.countTokens(statusLine, ";/");
			state.cashTotal = Decimals.parse(TextUtils.getToken(statusLine, dateField - 2, ";/"));
			String dateTime = TextUtils.getToken(statusLine, dateField - 1, ";/");
			// Drops the last two characters of the date/time token. A token shorter than two
			// characters throws here and is not wrapped.
			state.dateTime = dateTime.substring(0, dateTime.length() - 2);
			sendFrame(buildFrame(""));
			String nonFiscalLine = readResponse("");
			for (int i = 9; i <= 15; i++) {
				state.nonFiscalTotals[i - 9] = Decimals.parse(TextUtils.getToken(nonFiscalLine, i, "/"));
			}
			sendFrame(buildFrame(""));
			String countLine = readResponse("");
			try {
				// Seven "/" tokens selects the first layout, where discount comes from token 0
				// after its first five characters. In the other layout discount is that number
				// plus the count. For example, count 5 and suffix "12" give 17.
				if (TextUtils.countTokens(countLine, "/") == 7) {
					state.countTotal = Integer.valueOf(TextUtils.getToken(countLine, 2, ";/\r"));
					state.discountTotal = Integer.valueOf(TextUtils.getTokenOrDefault(countLine, 0, ";/\r", "").substring(5));
				} else {
					state.countTotal = Integer.valueOf(TextUtils.getToken(countLine, 1, ";/\r"));
					state.discountTotal = state.countTotal + Integer.valueOf(TextUtils.getTokenOrDefault(countLine, 0, ";/\r", "").substring(5));
				}
			} catch (Exception ex) {
				state.countTotal = -1;
				state.discountTotal = -1;
			}
		} catch (NumberFormatException ex) {
			throw new PrinterException(ex.getMessage(), ex);
		}
	}

	@Override
	protected void printLine(int totalColumns, int separatorIndex, String text, boolean useLowerFont,
			boolean upperFont, int alignment, boolean doubleSpacing, int fontSize) throws PrinterException {
		// The boolean options are sent as 1/0 integers, and the text passes through `encodeText`
		// before framing.
		String format = buildFrame(
				String.format("", 
						totalColumns,
						separatorIndex,
						useLowerFont ? 1 : 0,
						upperFont ? 1 : 0,
						alignment,
						doubleSpacing ? 1 : 0,
						fontSize,
						encodeText(text)));
		sendCommand(format);
	}

	/**
	 * Calls `clearInput` and logs the frame before writing it. A serial failure surfaces as a
	 * `PrinterException` with error type IO_ERROR.
	 */
	protected void sendCommand(String command) throws PrinterException {
		clearInput();
		logLine("", command, 0);
		try {
			settings.configure(command, true);
		} catch (SerialPortException ex) {
			throw new PrinterException(
					MessageBundle.getInstance().getText("TFiscalPrinterThermal102.Blad_wyslania_znakow_na_port"),
					createError(PrinterException.ErrorType.IO_ERROR, 0));
		}
	}

	@Override
	public void visit(Document document) throws DocumentException {
		try {
			setFormat(200, 1, 8);
			// A non-empty table number selects the kitchen-order title. `getGastroTableNo` is
			// dereferenced here without a null check.
			String title = document.getGastroTableNo().length() > 0 ? "ZAMÓWIENIE KUCHENNE" : "ZAMÓWIENIE";
			printLine(200, 1, title, true, false, 0, true, 0);
			feedLines(200);

			// A kasa id of -1 blanks both the POS number and the order label printed later.
			boolean masked = document.getKasaId() == -1;
			String kasaText = masked ? "" : "" + document.getPosNo();
			printLine(200, 1, "Kasa: " + TextUtils.padLeft(kasaText, 32, ' '), false, false, 0, false, 0);

			if (document.getGastroTableNo().length() > 0) {
				printLine(200, 1, "Dokument: " + TextUtils.padLeft(document.getDocName(), 28, ' '), false, false, 0, false, 0);
			}

			printLine(200, 1, "Czas: " + TextUtils.padLeft(document.getCreation().format(""), 32,
					' '), false, false, 0, false, 0);

			// Only one of these lines prints. A dining option of EAT_IN or TAKEAWAY wins over
			// delivery. The driver value "customerpickup", in any letter case, prints the
			// self-pickup text instead of a driver name.
			if (document.getDiningOption() == OrderType.EAT_IN) {
				printLine(200, 1, TextUtils.padLeft(encodeText(""), getCharsPerLine(), ' '), false, false, 0,
						false, 0);
			} else if (document.getDiningOption() == OrderType.TAKEAWAY) {
				printLine(200, 1, TextUtils.padLeft(encodeText("Na wynos"), getCharsPerLine(), ' '), false,
						false, 0, false, 0);
			} else if (document.getDeliveryDriverName() != null && document.getDeliveryDriverName().length() > 0) {
				String deliveryText;
				if (document.getDeliveryDriverName().toLowerCase().equals("customerpickup")) {
					deliveryText = TextUtils.padLeft(encodeText("Odbiór własny"), getCharsPerLine(), ' ');
				} else {
					deliveryText = "Kierowca: " + TextUtils.padLeft(document.getDeliveryDriverName(), 28, ' ');
					deliveryText = encodeText(deliveryText);
				}
				printLine(200, 1, deliveryText, false, false, 0, false, 0);
			}

			// Set when the document is deleted. It then forces every priced item's label to
			// "anul.".
			boolean cancelled = false;
			if (document.getExtraInfo() != null && document.getExtraInfo().length() > 0) {
				String pagerText = "Numer pagera: " + TextUtils.padLeft(document.getExtraInfo(), 24, ' ');
				printLine(200, 1, encodeText(pagerText), false, false, 0, false, 0);
			}
			feedLines(200);

			String orderLabel = masked ? "" : "Zlecenie nr " + document.getOrderNo();
			printLine(200, 1, encodeText(orderLabel), false, false, 1, true, 0);
			// A table number of "-1" is treated as no table.
			if (document.getGastroTableNo() != null && document.getGastroTableNo().length() > 0 && !document.getGastroTableNo().equals("-1")) {
				printLine(200, 1, "Stolik nr " + document.getGastroTableNo(), true, false, 1, true, 0);
			}

			String userText = document.getUserName() != null && document.getUserName().length() > 0
					? encodeText(document.getUserName())
					: "";
			printLine(200, 1, userText, false, false, 0, true, 0);

			if (document.isDeleted()) {
				printLine(200, 1, "Anulowano", false, false, 1, true, 0);
				cancelled = true;
			}
			// The pending-send and changed banners are suppressed on deleted documents, so only
			// the cancelled banner shows.
			if (document.isPendingSend() && !document.isDeleted()) {
				printLine(200, 1, "Zaktualizowano nr stolika", false, false, 1, true, 0);
			}
			if (document.isChanged() && !document.isDeleted()) {
				printLine(200, 1, encodeText("Nastąpiły zmiany"), false, false, 1, true, 0);
			}
			if (document.isError()) {
				printLine(200, 1, encodeText(""), false, false, 1, true, 0);
			}

			feedLines(200);
			String line = TextUtils.padRight("", getCharsPerLine(), getCharsPerLine(), '-');
			printText(200, 1, line);
			String header = " PRODUKT                       | " + encodeText("");
			printText(200, 1, header);
			line = TextUtils.padRight("", getCharsPerLine(), getCharsPerLine(), '-');
			printText(200, 1, line);
			// Course headers print whenever an item's course differs from the previous item's
			// course. The order `sortItems` produces therefore decides how often a header repeats.
			document.sortItems();
			int currentCourse = 0;
			for (int itemIndex = 0; itemIndex < document.getItemCount(); itemIndex++) {
				boolean alreadyDone = false;
				// An item counts as already done when its non-null key equals any done item's key.
				// A null key never matches.
				for (int doneIndex = 0; doneIndex < document.getDoneItems().length; doneIndex++) {
					if (document.getItem(itemIndex).getKey() != null
							&& document.getItem(itemIndex).getKey().equals(document.getDoneItems()[doneIndex].getKey())) {
						alreadyDone = true;
					}
				}

				String[] modifiers = document.getItem(itemIndex).getModifiers();
				int course = document.getItem(itemIndex).getCourse();
				String itemName = encodeText(document.getItem(itemIndex).getName());
				// New items not yet done get a "## " marker. Void or return items get a "-"
				// prefix, applied after the marker.
				if (document.getItem(itemIndex).isNew() && !alreadyDone) {
					itemName = "## " + itemName;
				}
				if (document.getItem(itemIndex).isVoid()) {
					itemName = "-" + itemName;
				} else if (document.getItem(itemIndex).isReturn()) {
					itemName = "-" + itemName;
				}

				String priceLabel = "";
				String priceSign = "";
				Decimal itemPrice = document.getItem(itemIndex).getPrice();
				if (itemPrice != null) {
					// An item cancelled with status "Normal", or any item on a deleted document,
					// shows "anul.". Done items show no price, and item id -6 shows an empty
					// price. On a changed document the sign goes in `priceSign` and the amount is
					// made non-negative: -2.5 gives "-" and "2.500".
					if ((document.getItem(itemIndex).isCancelled() && "Normal".equals(document.getItem(itemIndex).getStatus())) || cancelled) {
						priceLabel = "anul.";
					} else if (!alreadyDone) {
						if (document.getItem(itemIndex).getItemId() == -6) {
							priceLabel = "";
						} else {
							if (document.isChanged()) {
								priceSign = itemPrice.isPositive() ? "+" : "-";
								if (itemPrice.isNegative()) {
									itemPrice = itemPrice.negate();
								}
							} else {
								priceSign = "";
							}
							priceLabel = itemPrice.format("0.000");
						}
					}
				}

				// Course 0 never prints a header. Course 999 prints a centered "-" only if an
				// earlier course header context exists. Any other change prints "- n -".
				if (course != currentCourse && course != 0) {
					String courseLabel;
					if (course == 999) {
						if (currentCourse != 0) {
							courseLabel = TextUtils.center("-", getCharsPerLine(), ' ');
							printText(200, 1, courseLabel);
						}
					} else {
						courseLabel = "- " + course + " -";
						courseLabel = TextUtils.center(courseLabel, getCharsPerLine(), ' ');
						printText(200, 1, courseLabel);
					}
				}

				String trimmedName = itemName.trim();
				String[] lines;
				// The name column is 31 characters. Longer names wrap, and every line is padded to
				// 31 plus one space.
				if (trimmedName.length() > 31) {
					lines = TextUtils.wrap(trimmedName, 31);
				} else {
					lines = new String[] { TextUtils.padRight(trimmedName, 31, 31, ' ') };
				}

				for (int lineIndex = 0; lineIndex < lines.length; lineIndex++) {
					StringBuilder lineBuilder = new StringBuilder("");
					lineBuilder.append(TextUtils.padRight(lines[lineIndex], 31, 31, ' '));
					lineBuilder.append(" ");
					// Only the first name line carries the price. The sign goes after the space
					// and the price is right-aligned in the rest of the width. With 42 columns: 32
					// used, sign makes 33, price padded to 9.
					if (lineIndex == 0) {
						lineBuilder.append(priceSign);
						lineBuilder.append(TextUtils.padLeft(priceLabel, getCharsPerLine() - lineBuilder.length(), ' '));
					}
					printText(200, 1, lineBuilder.toString());
				}

				String comment = document.getItem(itemIndex).getComment();
				if (comment != null && comment.length() > 0) {
					// Wraps to the width minus 4, leaving room for the four-character prefix, "  -
					// " on the first line and spaces on continuation lines.
					String[] commentLines = TextUtils.wrap(comment, getCharsPerLine() - 4);
					String prefix = "  - ";
					for (int lineIndex = 0; lineIndex < commentLines.length; lineIndex++) {
						String commentLine = prefix + encodeText(commentLines[lineIndex].replaceAll("", ""));
						commentLine = TextUtils.padRight(commentLine, getCharsPerLine(), getCharsPerLine(), ' ');
						printText(200, 1, commentLine);
						prefix = "    ";
					}
				}

				// Modifiers are not printed for return items.
				if (!document.getItem(itemIndex).isReturn() && modifiers != null) {
					for (int modifierIndex = 0; modifierIndex < modifiers.length; modifierIndex++) {
						String modifierLine = "  * "
								+ encodeText(modifiers[modifierIndex].replaceAll("", ""));
						modifierLine = TextUtils.padRight(modifierLine, getCharsPerLine(), getCharsPerLine(), ' ');
						printText(200, 1, modifierLine);
					}
				}
				// Updated for every item, including course 0. A nonzero course after a course-0
				// item therefore gets a header again.
				currentCourse = course;
			}

			line = TextUtils.padRight("", getCharsPerLine(), getCharsPerLine(), '-');
			printText(200, 1, line);
			if (document.getKitchenComment() != null && document.getKitchenComment().length() > 0) {
				// A flagged document marks the kitchen comment heading with "## ". The comment
				// body wraps to the full line width.
				String commentLabel = document.isFlagged() ? "## Komentarz" : "Komentarz";
				printLine(200, 1, commentLabel, false, false, 0, true, 0);
				String[] commentLines = TextUtils.wrap(encodeText(document.getKitchenComment()), getCharsPerLine());
				for (String commentText : commentLines) {
					printText(200, 1, commentText);
				}
			}
			feedLines(200);
			cutPaper(200);
		} catch (PrinterException ex) {
			throw new DocumentException("Błąd podczas wydruku zamówienia kuchennego", ex);
		}
	}

	@Override
	public int getPrintWidth() {
		return getCharsPerLine();
	}

	@Override
	public int getCharsPerLine() {
		// Static and shared by every instance. `reset` rewrites it from the printer's reply.
		return PrinterConfig.charsPerLine;
	}

	@Override
	public FiscalPrinter.ReceiptFormat getTotals(int flags) throws PrinterException {
		Decimals.ofInt(0);
		Decimals.ofInt(0);
		Decimals.ofInt(0);
		int operatorCount = 0;
		try {
			readTotals();
		} catch (Exception ex) {
			logger.log(Level.WARNING, "Błąd podczas odczytu totalizerów, ponowienie próby", ex);
			readTotals();
		}
		for (Decimal rate : state.taxRates) {
			if (rate.compareTo2(Decimals.ofInt(101)) != 0) {
				operatorCount++;
			}
		}
		BasePrinter.PrinterInfo info = new BasePrinter.PrinterInfo(operatorCount, "Posnet Thermal 1.02");
		if ((flags & 1) > 0) {
			info.netTotal = state.netTotal;
			info.hasNet = true;
			if (state.countTotal != -1) {
				info.countTotal = state.countTotal;
				info.hasCount = true;
			}
			if (state.discountTotal != -1) {
				info.discountTotal = state.discountTotal;
				info.hasDiscount = true;
			}
		}
		if ((flags & 32) > 0) {
			try {
				String response = readResponse("");
				info.voidTotal = Integer.valueOf(TextUtils.getToken(response, 3, ";"));
				info.hasVoid = true;
			} catch (Exception ex) {
				logLine("", ex.getMessage(), 0);
			}
		}
		if ((flags & 2) > 0) {
			info.cashTotal = Decimals.copyOf(state.cashTotal);
			info.hasCash = true;
		}
		if ((flags & 4) > 0) {
			int index2 = 0;
			// A rate of 100 is reported as exempt at rate 0. Net is gross / (1 + rate/100): rate
			// 23 and gross 123.00 give a denominator of 1.2300 and a net of 100.00. The letter
			// follows the slot index, while `index2` stays dense. If slot 1 is skipped, slot 2
			// gets 'C' at index 1.
			for (int j = 0; j < state.taxRates.length; j++) {
				if (state.taxRates[j].compareTo2(Decimals.ofInt(101)) != 0) {
					boolean exempt = false;
					Decimal rate;
					if (state.taxRates[j].compareTo2(Decimals.ofInt(100)) == 0) {
						exempt = true;
						rate = Decimals.ofInt(0);
					} else {
						rate = Decimals.copyOf(state.taxRates[j]);
					}
					Decimal denominator =
							rate.divide(Decimals.HUNDRED, 4)
							.add2(Decimals.ofInt(1));
					info.addFiscalItem(index2,
							rate,
							exempt,
							(char) ('A' + j),
							state.fiscalTotals[j].divide(denominator, 2),
							state.fiscalTotals[j]);
					index2++;
				}
			}
			info.hasFiscalItems = true;
		}
		if ((flags & 16) > 0) {
			int index2 = 0;
			for (int j = 0; j < state.taxRates.length; j++) {
				if (state.taxRates[j].compareTo2(Decimals.ofInt(101)) != 0) {
					boolean exempt = false;
					Decimal rate;
					if (state.taxRates[j].compareTo2(Decimals.ofInt(100)) == 0) {
						exempt = true;
						rate = Decimals.ofInt(0);
					} else {
						rate = Decimals.copyOf(state.taxRates[j]);
					}
					Decimal denominator =
							rate.divide(Decimals.HUNDRED, 4)
							.add2(Decimals.ofInt(1));
					info.addNonFiscalItem(index2,
							rate,
							exempt,
							(char) ('A' + j),
							state.nonFiscalTotals[j].divide(denominator, 2),
							state.nonFiscalTotals[j]);
					index2++;
				}
			}
			info.hasNonFiscalItems = true;
		}
		if ((flags & 8) > 0) {
			info.surchargeTotal = state.surchargeTotal;
			info.dateTime = state.dateTime;
			info.serialNo = "";
			// Only fiscal mode 1 maps to FISCAL; any other value reports TRAINING.
			info.mode = state.fiscalMode == 1 ? FiscalPrinter.ReceiptMode.FISCAL : FiscalPrinter.ReceiptMode.TRAINING;
			info.hasSurcharge = true;
			info.hasDateTime = true;
			info.hasSerialNo = true;
			info.hasMode = true;
		}
		return info;
	}

	@Override
	public void reset() throws PrinterException {
		super.reset();
		try {
			String statusLine = readResponse("");
			PrinterConfig.charsPerLine = TextUtils.toInt(TextUtils.getToken(statusLine, 1, "\r"), 44) - 2;
		} catch (Exception e) {
			// the previous line width stays in use
		}
		if (!initialized) {
			try {
				String format = buildFrame(String.format("", 1, 0));
				sendFrame(format);
				if (portTypeName != null && portTypeName.toLowerCase().contains("bluetooth")) {
					closeConnection();
					TextUtils.sleep(2000);
				} else if (portTypeName != null && portTypeName.toLowerCase().contains("")) {
					TextUtils.sleep(1000);
					waitFor(15000);
				}
			} catch (Exception ex) {
				logger.log(Level.WARNING, "", ex);
			}
		}
		initialized = true;
	}

	@Override
	protected void feedLines(int lines) throws PrinterException {
		String format = buildFrame(String.format("", lines));
		sendCommand(format);
	}

	@Override
	protected void printBlock(int totalWidth, int formatIndex, String[] lines) throws PrinterException {
		String message = String.format("", totalWidth, formatIndex);
		for (int lineIndex = 0; lineIndex < lines.length; lineIndex++) {
			message = message + lines[lineIndex];
			message = message + "\r";
		}
		String frame = buildFrame(message);
		sendCommand(frame);
	}
}
