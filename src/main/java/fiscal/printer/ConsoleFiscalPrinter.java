/*
 * Fiscal printer that reaches no device for these calls: closing the connection prints a marker to
 * standard output, the printer clock returns the local current time, and setting the time has no
 * effect. readTotals returns fixed ReceiptFormat records whose amounts are constants. Each
 * readTotals call advances a counter, and only records requested with bit 0 of the flags carry its
 * value.
 */
package fiscal.printer;

import app.datetime.CalendarDate;
import app.datetime.DateUtils;
import app.decimal.Decimal;
import app.decimal.Decimals;
import app.logging.Logger;
import app.prefs.Preferences;
import app.serial.SerialPort;

class ConsoleFiscalPrinter extends BasePrinter implements FiscalPrinter {

	private int status = 0;

	/**
	 * Incremented on every readTotals call and never reset. Its value after incrementing becomes
	 * the line count of records requested with bit 0 set.
	 */
	private int txCounter = 0;

	ConsoleFiscalPrinter(final Preferences prefs, Preferences serviceContext, Logger logger, final SerialPort port) {
		super(prefs, serviceContext, logger, port);
	}

	private void log(String msg) {
		System.out.println(msg);
	}

	@Override
	public void closeConnection() {
		log("[CLOSE CONNECTION]");
	}

	@Override
	public CalendarDate getPrinterTime() {
		return DateUtils.now();
	}

	@Override
	public void setPrinterTime(CalendarDate date) {
	}

	/**
	 * Fixed receipt format with one primary amount of 1 and secondary amounts of 1 and 0.
	 * Fiscal-only and copy-allowed are always true. getLineCount returns the index passed at
	 * construction, or -1 for the no-argument constructor.
	 */
	private class ConsoleFiscalRecord implements ReceiptFormat {
		private int index = -1;
		private int kind = -1;

		ConsoleFiscalRecord() {
		}

		ConsoleFiscalRecord(int num, int flags) {
			index = num;
			kind = flags;
		}

		@Override
		public AmountSource[] getPrimaryLines() {
			AmountSource[] lines = new AmountSource[1];
			lines[0] = new AmountSource() {

				@Override
				public Decimal getAmount() {
					return Decimals.ONE;
				}
			};
			return lines;
		}

		@Override
		public AmountSource[] getSecondaryLines() {
			AmountSource[] lines = new AmountSource[2];
			lines[0] = new AmountSource() {

				@Override
				public Decimal getAmount() {
					return Decimals.ONE;
				}
			};
			lines[1] = new AmountSource() {

				@Override
				public Decimal getAmount() {
					return Decimals.ZERO;
				}
			};
			return lines;
		}

		@Override
		public boolean isFiscalOnly() {
			return true;
		}

		@Override
		public int getLineCount() {
			return index;
		}

		@Override
		public boolean isCopyAllowed() {
			return true;
		}
	}

	private FiscalPrinter.ReceiptTrailerMarker instruction = null;

	@Override
	public ReceiptFormat readTotals(int flags) {
		txCounter++;

		// Only bit 0 is tested. Flags 1 or 3 on the third call give a record with line count 3,
		// while any even flags value gives line count -1.
		if ((flags & 1) == 1) {
			return new ConsoleFiscalRecord(txCounter, 0);
		} else {
			return new ConsoleFiscalRecord();
		}
	}

}
