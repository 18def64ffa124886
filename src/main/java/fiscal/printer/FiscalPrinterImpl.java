/*
 * Printer class that only forwards its four constructor arguments to ExtendedStatusReader and
 * reports through isSimulated that it is not a simulation.
 */
package fiscal.printer;

import app.logging.Logger;
import app.prefs.Preferences;
import app.serial.SerialPort;

class FiscalPrinterImpl extends ExtendedStatusReader implements FiscalPrinter {
   public FiscalPrinterImpl(Preferences preferences, Preferences printerPreferences, Logger logger, SerialPort serialPort) {
      super(preferences, printerPreferences, logger, serialPort);
   }

   @Override
   public boolean isSimulated() {
      return false;
   }
}
