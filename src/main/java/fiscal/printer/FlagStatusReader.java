/*
 * A printer built directly on AbstractPrinter that only forwards its constructor arguments and
 * overrides isSimulated to always return false.
 */
package fiscal.printer;

import app.prefs.Preferences;
import app.serial.SerialPort;
import app.logging.Logger;

public class FlagStatusReader
extends AbstractPrinter
implements FiscalPrinter {

    public FlagStatusReader(
        Preferences initPrefs, Preferences userPrefs,
        Logger logger,
        SerialPort serial
    ) {
        super(initPrefs, userPrefs, logger, serial);
    }

    @Override
    public boolean isSimulated() { return (false); }
}
