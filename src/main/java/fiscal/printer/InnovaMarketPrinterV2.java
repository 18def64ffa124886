/*
 * Subclass of InnovaMarketPrinter that passes its arguments straight through and inherits the
 * error table, the disabled totals and needsSync unchanged.
 */
package fiscal.printer;

import app.logging.Logger;
import app.prefs.Preferences;
import app.serial.SerialPort;

class InnovaMarketPrinterV2 extends InnovaMarketPrinter implements FiscalPrinter {
    public InnovaMarketPrinterV2(Preferences localModel, Preferences preferences, Logger logger, SerialPort serialPort) {
        super(localModel, preferences, logger, serialPort);
    }
}
