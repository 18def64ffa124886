/*
 * Exposes PosnetThermalPrinter3 behaviour unchanged as a FiscalPrinter and passes the constructor
 * arguments straight through.
 */
package fiscal.printer;

import app.logging.Logger;
import app.prefs.Preferences;
import app.serial.SerialPort;

class DriverAdapter extends PosnetThermalPrinter3 implements FiscalPrinter {	
	DriverAdapter(Preferences prefs, Preferences serviceContext, Logger logger, final SerialPort port) {
		super(prefs, serviceContext, logger, port);
	}
		
}
