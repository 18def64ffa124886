/*
 * Inherits the whole kitchen ticket layout and printer commands from KitchenReceiptPrinter without
 * overriding any method.
 */
package fiscal.printer;

import app.logging.Logger;
import app.prefs.Preferences;
import app.serial.SerialPort;

public class WideReceiptPrinter extends KitchenReceiptPrinter implements FiscalPrinter {
   private final int wideLineWidth = 28;

   WideReceiptPrinter(Preferences configPreferences, Preferences defaultPreferences, Logger logger, SerialPort serialPort) {
      super(configPreferences, defaultPreferences, logger, serialPort);
   }
}
