/*
 * Subclass of NovitusDelioPrinter whose constructor only delegates to the superclass; it also
 * holds a private autoReset flag initialised to false.
 */
package fiscal.printer;

import app.logging.Logger;
import app.prefs.Preferences;
import app.serial.SerialPort;

class NovitusDelioPrinterExt extends NovitusDelioPrinter implements FiscalPrinter {

    private boolean autoReset = false;

    NovitusDelioPrinterExt(Preferences prefs,Preferences printerPrefs,Logger logger,SerialPort serialPort) {
        super(prefs,printerPrefs,logger,serialPort);
    }
}
