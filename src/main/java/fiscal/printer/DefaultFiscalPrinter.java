/*
 * Concrete fiscal printer with no behaviour of its own; its constructor only forwards its
 * arguments to BaseFiscalPrinter.
 */
package fiscal.printer;

import app.prefs.Preferences;
import app.serial.SerialPort;
import app.logging.Logger;

public class DefaultFiscalPrinter
extends BaseFiscalPrinter
implements FiscalPrinter
{
  DefaultFiscalPrinter(Preferences core, Preferences devicePrefs,
		       Logger logger, SerialPort settings)
  {
    super(core, devicePrefs, logger, settings);
  }
}
