/*
 * Printer base whose setup runs at most once through printOnce. A failed clock sync is only
 * logged, while a failed initPrinter re-arms printOnce so it can be tried again.
 */
package fiscal.printer;

import app.prefs.Preferences;
import app.serial.SerialPort;
import java.util.logging.Level;
import app.logging.Logger;

public class BaseStatusPrinter
extends LegacyReceiptPrinter
{
  private boolean printed = false;
  
  BaseStatusPrinter(Preferences core, Preferences specifics, Logger logger, SerialPort settings)
  {
    super(core, specifics, logger, settings);
  }
  
  @Override
  public void printOnce() throws PrinterException {
    if (this.printed) return;
    // The flag is set before any work is done, so a repeated call during setup returns at once.
    this.printed = true;
    try {
      syncClock(false);
    }
    catch (PrinterException e)
    {
      PrinterException.ErrorDetail detail = e.getDetail();
      logger.log(Level.WARNING, 
        detail != null ? detail.getDescription() : e
        .getMessage(), e);
    }
    try
    {
      initPrinter();
    } catch (PrinterException e) {
      // Clearing the flag lets the next printOnce retry the whole setup.
      this.printed = false;
      throw e;
    }
  }
}
