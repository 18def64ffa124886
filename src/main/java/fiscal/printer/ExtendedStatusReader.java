/*
 * Adds nothing to BaseStatusReader; the constructor passes the preferences, logger and serial port
 * up the chain to AbstractPrinter.
 */
package fiscal.printer;

import app.prefs.Preferences;
import app.serial.SerialPort;
import app.logging.Logger;

public class ExtendedStatusReader
extends BaseStatusReader
implements FiscalPrinter {

    public ExtendedStatusReader(
        Preferences initPrefs, Preferences userPrefs,
        Logger logger,
        SerialPort serial
    ) {
        super(initPrefs, userPrefs, logger, serial);
    }
}
