/*
 * Posnet Combo driver under another class name. All behaviour, including readTotals, comes
 * unchanged from PosnetComboPrinter.
 */
package fiscal.printer;

import app.logging.Logger;
import app.prefs.Preferences;
import app.serial.SerialPort;

/**
 * Skrzynka fiskalna Posnet Combo
 */
class PosnetPrinterDriver extends PosnetComboPrinter {

	PosnetPrinterDriver(Preferences prefs, Preferences serviceContext, Logger logger, final SerialPort port) {
		super(prefs, serviceContext, logger, port);
	}

}
