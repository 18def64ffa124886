/*
 * Makes the status reader inherited from FiscalStatusReader usable as a FiscalPrinter, handing all
 * four constructor arguments unchanged to the superclass.
 */
package fiscal.printer;

import app.logging.Logger;
import app.prefs.Preferences;
import app.serial.SerialPort;

class BaseStatusPrinterImpl extends FiscalStatusReader implements fiscal.printer.FiscalPrinter {
  public BaseStatusPrinterImpl(Preferences acfg, Preferences aini, Logger alog, SerialPort aport) {
    super(acfg, aini, alog, aport);
  }
}
