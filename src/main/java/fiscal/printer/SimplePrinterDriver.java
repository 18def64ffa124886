package fiscal.printer;

import app.logging.Logger;
import app.prefs.Preferences;
import app.serial.SerialPort;

class SimplePrinterDriver extends PrinterDriverBase 
{
	/**
	 * Konstruktor
	 *
	 * @param config
	 *            obiekt konfiguracji sterownika
	 * @param defaultConfig
	 *            domyślny obiekt konfiguracji sterownika
	 * @param logger
	 *            obiekt logowania
	 * @param port
	 *            obiekt portu
	 */
	SimplePrinterDriver(Preferences config, Preferences defaultConfig, Logger logger,
			SerialPort port) 
	{
		super(config, defaultConfig, logger, port);
	}

}
