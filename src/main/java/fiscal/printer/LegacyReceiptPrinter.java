/*
 * A receipt printer with no behaviour of its own, passing its constructor arguments straight to
 * LegacyBasePrinter.
 */
package fiscal.printer;

import app.logging.Logger;
import app.prefs.Preferences;
import app.serial.SerialPort;

public class LegacyReceiptPrinter extends LegacyBasePrinter {
   LegacyReceiptPrinter(Preferences configPreferences, Preferences defaultPreferences, Logger logger, SerialPort serialPort) {
      super(configPreferences, defaultPreferences, logger, serialPort);
   }
}
