/*
 * Writes each kitchen order to standard output as the document's toString text under a header
 * line, with no printing. The clock returns the local current time, setting it has no effect, and
 * the character width is fixed at 26. readTotals returns empty receipt formats. Any failure while
 * writing is printed with its stack trace and rethrown as DocumentException.
 */
package fiscal.printer;

import app.datetime.CalendarDate;
import app.datetime.DateUtils;
import app.document.Document;
import app.document.DocumentException;
import app.logging.Logger;
import app.prefs.Preferences;
import app.serial.SerialPort;

/**
 * Atrapa drukarki - wypisuje zlecenia kuchenne na konsole
 */
public class SpoofKitchenPrinter extends BasePrinter implements FiscalPrinter {
	private ReceiptTrailerMarker instruction = null;
	private int txCounter = 0;

	SpoofKitchenPrinter(Preferences prefs, Preferences serviceContext, Logger logger, final SerialPort port, final boolean extraFeeds) {
		super(prefs, serviceContext, logger, port);
	}

	private void log(String msg) {
		System.out.println(msg);
	}

	@Override
	public void visit(Document doc) throws DocumentException {
		try {
			log("=== TSpoofFiscalPrinter - wydruk zlecenia kuchennego: ===");
			log(doc.toString());
		} catch (Throwable th) {
			th.printStackTrace();
			throw new DocumentException("Niepowodzenie wydruku zlecenia kuchennego", th);
		}
	}

	@Override
	public void closeConnection() {
		log("[CLOSE CONNECTION]");
	}

	/**
	 * Zegar fiskalny (sprawdzenie daty i godziny)
	 * 
	 * @return czas drukarki
	 */
	@Override
	public CalendarDate getPrinterTime() {
		return DateUtils.now();
	}

	@Override
	public void setPrinterTime(CalendarDate date) {
	}

	@Override
	public int getCharWidth() {
		return 26;
	}

	/**
	 * Empty receipt format: no amount lines, a line count of 0, not fiscal-only and no copy. The
	 * constructor arguments are discarded.
	 */
	private class NullFiscalRecord implements ReceiptFormat {
		NullFiscalRecord() {
		}

		NullFiscalRecord(int num, int flags) {
		}

		@Override
		public AmountSource[] getPrimaryLines() {
			return new AmountSource[0];
		}

		@Override
		public AmountSource[] getSecondaryLines() {
			return new AmountSource[0];
		}

		@Override
		public boolean isFiscalOnly() {
			return false;
		}

		@Override
		public int getLineCount() {
			return 0;
		}

		@Override
		public boolean isCopyAllowed() {
			return false;
		}
	}


	@Override
	public ReceiptFormat readTotals(int flags) {
		txCounter++;

		// Both branches yield records that behave the same, because the arguments are discarded.
		// The counter still advances on every call.
		if ((flags & 1) == 1) {
			return new NullFiscalRecord(txCounter, 0);
		} else {
			return new NullFiscalRecord();
		}
	}

}
