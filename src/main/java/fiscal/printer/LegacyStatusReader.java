/*
 * Inherits all status parsing and the addenda-driven readStatus from AltStatusReader unchanged;
 * its constructor only forwards its arguments.
 */
package fiscal.printer;

import app.prefs.Preferences;
import app.serial.SerialPort;
import app.logging.Logger;

public class LegacyStatusReader
extends AltStatusReader
implements FiscalPrinter {

    public LegacyStatusReader(
        Preferences initPrefs, Preferences userPrefs,
        Logger logger,
        SerialPort serial
    ) {
        super(initPrefs, userPrefs, logger, serial);
    }
}
