/*
 * Variant of DuoPro310Printer that adds no behaviour: its constructor passes all four arguments
 * unchanged to the superclass.
 */
package fiscal.printer;

import app.logging.Logger;
import app.prefs.Preferences;
import app.serial.SerialPort;

class DuoPro310PrinterAlt extends DuoPro310Printer implements FiscalPrinter {

    DuoPro310PrinterAlt(Preferences prefs,Preferences printerPrefs,Logger logger,SerialPort serialPort) {
        super(prefs,printerPrefs,logger,serialPort);
    }
}
