/*
 * Prints a kitchen order ticket for a Document. visit writes a header (till, document name, time,
 * dining option or driver, pager), then the order or all-orders line, table, user and status
 * notes. It follows with a two-column item table with seat separators, item comments and
 * modifiers, and then the kitchen comment. It finishes by feeding and cutting the paper. Every
 * printer call uses the same leading arguments 200 and 0. A PrinterException at any step becomes a
 * DocumentException and skips the remaining steps, so the final feed and cut only happen when
 * everything before them succeeded.
 */
package fiscal.printer;

import app.decimal.Decimal;
import app.document.Document;
import app.document.DocumentException;
import app.logging.Logger;
import app.prefs.Preferences;
import app.serial.SerialPort;
import app.util.TextUtils;
import order.type.OrderType;

/**
 * Drukarki kuchenna
 */
public class KitchenOrderPrinter2 extends BaseFiscalPrinter implements FiscalPrinter {

	KitchenOrderPrinter2(Preferences prefs, Preferences serviceContext, Logger logger, SerialPort port) {
		super(prefs, serviceContext, logger, port);
		// Sets 38 characters per line. The fixed paddings below match it: "Kasa: " is 6 characters
		// plus 32, "Dokument: " is 10 plus 28, and "Numer pagera: " is 14 plus 24, each totalling
		// 38.
		charWidth = 38;
	}

	/**
	 * Wydruk zlecenia kuchennego
	 * 
	 * @param doc
	 *          dokument
	 */
	@Override
	public void visit(Document doc) throws DocumentException {
		try {
			setPrintMode(200, 1);

			printFormattedLine(200, 0, "ZAMÓWIENIE KUCHENNE", true, false, 0, true, 0);

			feedPaper(200);

			// A till id of -1 marks a combined ticket. The till line then shows the kitchen label,
			// and the order line says all orders instead of an order number.
			boolean all = doc.getKasaId() == -1;
			printFormattedLine(200, 0, "Kasa: " + TextUtils.padLeft((all) ? "Kuchnia" : doc.getPosNo() + "", 32, ' '), false, false, 0, false, 0);
			printFormattedLine(200, 0, "Dokument: " + TextUtils.padLeft(doc.getDocName(), 28, ' '), false, false, 0, false, 0);

			printFormattedLine(200, 0, "Czas: " + TextUtils.padLeft(doc.getCreation().format2("HH:mm:ss"), 32, ' '), false, false, 0, false, 0);

			if (doc.getDiningOption() == OrderType.EAT_IN) {
				String text = TextUtils.padLeft(translate("Na miejscu"), getLineWidth(), ' ');
				printFormattedLine(200, 0, text, false, false, 0, false, 0);
			} else if (doc.getDiningOption() == OrderType.TAKEAWAY) {
				String text = TextUtils.padLeft(translate("Na wynos"), getLineWidth(), ' ');
				printFormattedLine(200, 0, text, false, false, 0, false, 0);
			} else {
				if (doc.getDeliveryDriverName() != null && doc.getDeliveryDriverName().length() > 0) {

					// Eat-in and takeaway are tested first, so a driver line only appears for
					// other dining options. A name equal to customerpickup in any letter case
					// prints the own-pickup label, and any other non-empty name prints as the
					// driver.
					String text = (doc.getDeliveryDriverName().toLowerCase().equals("customerpickup")) ? TextUtils.padLeft(translate("Odbiór własny"), getLineWidth(), ' ')
							: translate("Kierowca: " + TextUtils.padLeft(doc.getDeliveryDriverName(), 28, ' '));
					printFormattedLine(200, 0, text, false, false, 0, false, 0);
				}
			}

			if (doc.getExtraInfo() != null && doc.getExtraInfo().length() > 0) {
				String text = translate("Numer pagera: " + TextUtils.padLeft(doc.getExtraInfo(), 24, ' '));
				printFormattedLine(200, 0, text, false, false, 0, false, 0);
			}

			feedPaper(200);

			String text = all ? translate("Wszystkie zamówienia") : translate("Zlecenie nr " + doc.getOrderNo());
			printFormattedLine(200, 0, text, false, false, 1, true, 0);

			// The table line is skipped when the table number is null, empty or the value "-1".
			if (doc.getGastroTableNo() != null && doc.getGastroTableNo().length() > 0 && !doc.getGastroTableNo().equals("-1")) {
				printFormattedLine(200, 0, "Stolik nr " + doc.getGastroTableNo(), true, false, 1, true, 0);
			}

			// A null or empty user name still produces a printed line, containing an empty string.
			String info = (doc.getUserName() != null && doc.getUserName().length() > 0) ? doc.getUserName() : "";
			printFormattedLine(200, 0, info, false, false, 0, true, 0);

			// A deleted document suppresses the table-update and changes notes and marks every
			// priced item as cancelled below. The connection-error note prints whether or not the
			// document is deleted.
			boolean deleted = doc.isDeleted();

			if (deleted) {
				text = "Anulowano";
				printFormattedLine(200, 0, text, false, false, 1, true, 0);
			}
			if (doc.isPendingSend() && !deleted) {
				text = "Zaktualizowano nr stolika";
				printFormattedLine(200, 0, text, false, false, 1, true, 0);
			}
			if (doc.isChanged() && !deleted) {
				text = "Nastąpiły zmiany";
				printFormattedLine(200, 0, translate(text), false, false, 1, true, 0);
			}
			if (doc.isError()) {
				text = "Przerwa w łączności";
				printFormattedLine(200, 0, translate(text), false, false, 1, true, 0);
			}

			feedPaper(200);
			printLine(200, 0, TextUtils.fitWidth("", getLineWidth(), getLineWidth(), '-'));

			String spaces = " ";
			printLine(200, 0, spaces + "PRODUKT                    | " + translate("ILOŚĆ") + "  ");

			printLine(200, 0, TextUtils.fitWidth("", getLineWidth(), getLineWidth(), '-'));

			doc.sortItems();
			int prevSeat = 0;
			boolean modified = false;
			for (int n = 0; n < doc.getItemCount(); n++) {
				modified = false;
				// An item whose non-null key equals the key of any done item counts as already
				// handled. It loses the ## new marker and shows wyk. instead of a value.
				for (int m = 0; m < doc.getDoneItems().length; m++) {
					if (doc.getItem(n).getKey() != null && doc.getItem(n).getKey().equals(doc.getDoneItems()[m].getKey()))
						modified = true;
				}
				String[] modifiers = doc.getItem(n).getModifiers();
				String operator = "";
				int seatNo = doc.getItem(n).getSeat();
				String name = translate(doc.getItem(n).getName());
				// Markers stack in this order, so a new, not-done void item prints as "-## name".
				if (doc.getItem(n).isNew() && !modified) {
					name = "## " + name;
				}
				if (doc.getItem(n).isVoid()) {
					name = "-" + name;
				} else if (doc.getItem(n).isReturn()) {
					name = "-" + name;
				}
				String priceStr;
				if (doc.getItem(n).getPrice() == null) {
					priceStr = "";
				} else {
					// && binds tighter than ||, so anul. applies either to a manual discount with
					// price type Normal or to any priced item on a deleted document. Items with a
					// null price print no value, and item id -6 prints no value either.
					if (doc.getItem(n).isManualDiscount() && "Normal".equals(doc.getItem(n).getPriceType()) || deleted) {
						priceStr = "anul.";
					} else if (modified) {
						priceStr = "wyk.";
					} else {
						if (doc.getItem(n).getItemId() == -6) {
							priceStr = "";
						} else {
							Decimal price = doc.getItem(n).getPrice();
							// On a changed document the sign moves into a separate operator and
							// the value prints as its magnitude. For example, -2.5 gives operator
							// "-" and "2.500", and 2.5 gives "+" and "2.500". Unchanged documents
							// keep any sign inside the formatted value.
							if (doc.isChanged()) {
								operator = price.isPositive() ? "+" : "-";
								if (price.isNegative()) {
									price = price.negate();
								}
							}
							priceStr = price.format("0.000");
						}
					}
				}
				// A separator prints only when the seat differs from the previous item's seat and
				// is non-zero. Seats 1 then 2 print "- 2 -". Seats 2 then 999 print a plain dash
				// line, while seats 0 then 999 print nothing.
				if (seatNo != prevSeat && seatNo != 0) {
					if (seatNo == 999) {
						if (prevSeat != 0) {
							String line = TextUtils.fillLine("-", getCharWidth(), ' ');
							printLine(200, 0, line);
						}
					} else {
						String line = TextUtils.fillLine("- " + seatNo + " -", getCharWidth(), ' ');
						printLine(200, 0, line);
					}
				}

				String[] lines;
				String nameStr = name.trim();
				// Names longer than 28 characters are wrapped. Every piece is padded to 28, and
				// only the first piece gets a space, the operator and the right-aligned value. For
				// example, with a 38-character line and no operator, the value is padded to 9
				// characters.
				if (nameStr.length() > 28) {
					lines = TextUtils.wrap(nameStr, 28);
				} else {
					lines = new String[1];
					lines[0] = TextUtils.fitWidth(nameStr, 28, 28, ' ');
				}

				for (int k = 0; k < lines.length; k++) {
					StringBuilder tmp = new StringBuilder("");
					tmp.append(TextUtils.fitWidth(lines[k], 28, 28, ' '));
					tmp.append(" ");
					if (k == 0) {
						tmp.append(operator);
						tmp.append(TextUtils.padLeft(priceStr, getLineWidth() - tmp.length(), ' '));
					}
					printLine(200, 0, tmp.toString());
				}

				// Comments are wrapped to the line width minus 4 to leave room for the
				// four-character prefix. The first line gets "  - " and the rest get four spaces.
				// CR and LF are removed from each wrapped piece.
				String comment = doc.getItem(n).getComment();
				if (comment != null && comment.length() > 0) {
					String prefix = "  - ";
					lines = TextUtils.wrap(comment, getLineWidth() - 4);
					for (int i = 0; i < lines.length; i++) {
						lines[i] = lines[i].replaceAll("(\\r|\\n)", "");
						printLine(200, 0, TextUtils.fitWidth(prefix + translate(lines[i]), getLineWidth(), getLineWidth(), ' '));
						prefix = "    ";
					}
				}

				// Modifiers were read before the name was built. They are listed for every item
				// except returns, one per line with a "  * " prefix and CR and LF removed.
				if (!doc.getItem(n).isReturn()) {
					if (modifiers != null) {
						for (int k = 0; k < modifiers.length; k++) {
							printLine(200, 0, TextUtils.fitWidth("  * " + translate(modifiers[k].replaceAll("(\\r|\\n)", "")), getLineWidth(), getLineWidth(), ' '));
						}
					}
				}
				prevSeat = seatNo;
			}

			printLine(200, 0, TextUtils.fitWidth("", getLineWidth(), getLineWidth(), '-'));

			if (doc.getKitchenComment() != null && doc.getKitchenComment().length() > 0) {
				// A flagged document marks the kitchen comment heading with ##, the same marker
				// used for new items.
				String message = (doc.isFlagged()) ? "## Komentarz" : "Komentarz";

				printFormattedLine(200, 0, message, false, false, 0, true, 0);
				String[] lines = TextUtils.wrap(translate(doc.getKitchenComment()), getLineWidth());
				for (String line : lines) {
					printLine(200, 0, line);
				}
			}

			feedPaper(200);
			cutPaper(200);
		} catch (PrinterException e) {
			// The original PrinterException is kept as the cause, so callers of visit only have to
			// handle DocumentException.
			throw new DocumentException("Błąd podczas wydruku zamówienia kuchennego", e);
		}
	}

	@Override
	public void reset() throws PrinterException {
		super.reset();
	}
}
