/*
 * A concrete printer class that adds nothing to AbstractPrinter; its constructor only forwards the
 * preference sets, the logger and the serial port.
 */
package fiscal.printer;

import app.prefs.Preferences;
import app.serial.SerialPort;
import app.logging.Logger;

public class BaseStatusReader
extends AbstractPrinter
implements FiscalPrinter {

    public BaseStatusReader(
        Preferences initPrefs, Preferences userPrefs,
        Logger logger,
        SerialPort serial
    ) {
        super(initPrefs, userPrefs, logger, serial);
    }
}
