/*
 * Passes its constructor arguments straight to KitchenOrderPrinter and declares no fields or
 * methods of its own.
 */
package fiscal.printer;

import app.logging.Logger;
import app.prefs.Preferences;
import app.serial.SerialPort;

class StandardFiscalPrinter extends KitchenOrderPrinter {
    StandardFiscalPrinter(Preferences localModel, Preferences preferences, Logger logger, SerialPort serialPort) {
        super(localModel, preferences, logger, serialPort);
    }
}
