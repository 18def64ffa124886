/*
 * Drives a Novitus Delio fiscal printer by reusing the PosnetThermalPrinter3 protocol and
 * overriding how the port is opened and how the status report is built. openPort connects over
 * serial or network, sends an initialisation command when needed and re-synchronises the clock at
 * most every ten minutes. buildStatus refreshes printerStatus and then copies its counters, VAT
 * rates and per-rate totals into a fiscal receipt report.
 */
package fiscal.printer;

import app.logging.Logger;
import app.decimal.Decimal;
import app.decimal.Decimals;
import app.prefs.Preferences;
import app.serial.SerialPort;
import app.serial.SerialPortException;
import app.util.TextUtils;

class NovitusDelioPrinter extends PosnetThermalPrinter3 implements FiscalPrinter {

	NovitusDelioPrinter(Preferences prefs,Preferences printerPrefs,Logger logger,SerialPort serialPort) {
		super(prefs,printerPrefs,logger,serialPort);
	}

	
	@Override
	protected void openPort() throws PrinterException {
		// Returns early so an already open port is not reopened and the clock check below is
		// skipped.
		if(port.isActive()) {
			return;
		}
		try {
			// a port name containing ':' denotes a network address
			if(portname.contains(":")) {
				port.writeString(portname);
			}
			else {
				port.open(portname,SerialPort.BaudRate.BR__9600,SerialPort.DataBits.DATABITS_8,SerialPort.StopBits.STOPBITS_1,SerialPort.Parity.PARITY_NONE);
			}
			// DTR, RTS and the timeout are set on both the network and serial paths.
			port.setDtr(true);
			port.setRts(true);
			port.setTimeout(20000);
		}
		catch(SerialPortException ex) {
			// Any port failure is reported as OPERATION_NOT_POSSIBLE with native code 0.
			throw new PrinterException(MessageBundle.getInstance().getString("TFiscalPrinterNovitusDelio300SP01.Blad_otwarcia_portu_komunikacyjnego"),createException(PrinterException.ErrorType.OPERATION_NOT_POSSIBLE,0));
		}

		  // The initialisation command goes out only once the printer is ready and no initData is
		  // held yet.
		  if(isPrinterReady()) {
			  if(initData == null) {
				sendCommand(buildCommand(""));
			  }
		  }

		long now = System.currentTimeMillis();//synchronize clock every 10 min
		// lastClockSync is updated before the call, so a failing synchronizeClock does not trigger
		// another attempt until ten more minutes have passed.
		if(now - 600000L > lastClockSync) {
			lastClockSync = now;
			synchronizeClock();
		}

	}

	@Override
	public ReceiptFormat buildStatus(int format) throws PrinterException {
		Decimals.ofInt(0);
		Decimals.ofInt(0);
		Decimals.ofInt(0);

		refreshStatus();
		int activeVatRates = 0;
		// Rates equal to 101 are skipped and not counted, so the report gets one slot per
		// remaining rate.
		for(Decimal d : printerStatus.vatRates) {
			if(d.compareTo(Decimals.ofInt(101)) != 0) {
				activeVatRates++;
			}
		}
		ReceiptFormats.TonsOfFiscalReceiptFormat report = new ReceiptFormats.TonsOfFiscalReceiptFormat(activeVatRates,"Posnet Thermal 1.02");

		report.n_ll = printerStatus.receiptNumber;
		report.lp = true;
		// A reportNumber of -1 leaves the report number and fiscalMode unset.
		if(printerStatus.reportNumber != -1) {
			report.lx_ll = printerStatus.reportNumber;
			report.fiscalMode = true;
		}

		try {
			// Takes token 6 of the "\r"-separated reply; on any failure the error is logged and
			// signerPresent stays unset.
			report.bx_ll = Integer.valueOf(TextUtils.extractToken(sendQuery(""),6,"\r"));
			report.signerPresent = true;
		}
		catch(Exception ex) {
			logMessage("",ex.getMessage(),0);
		}

		report.unpaidBalance = Decimals.copy(printerStatus.unpaidBalance);
		report.unpaidBalancePresent = true;
		// pos packs entries densely while the letter follows the original index: rates [23, 101,
		// 8] give A at slot 0 and C at slot 1.
		for(int index = 0,pos = 0;index < printerStatus.vatRates.length;index++) {
			if(printerStatus.vatRates[index].compareTo(Decimals.ofInt(101)) != 0) {
				Decimal valSum;
				boolean exempt;
				if(printerStatus.vatRates[index].compareTo(Decimals.ofInt(100)) == 0) {
					valSum = Decimals.ofInt(0);
					exempt = true;
				}
				else {
					valSum = Decimals.copy(printerStatus.vatRates[index]);
					exempt = false;
				}
				// The divisor is 1 + rate/100, so 123.00 gross at 23% yields 100.00 net; exempt
				// rates divide by 1.
				Decimal valVat = valSum.divide(Decimals.HUNDRED,4).add(Decimals.ofInt(1));
				report.setSaleEntry(pos,valSum,exempt,(char)('A' + index),printerStatus.saleTotals[index].divide(valVat,2),printerStatus.saleTotals[index]);
				pos++;
			}
		}
		report.saleSummaryPresent = true;

		for(int index = 0,pos = 0;index < printerStatus.vatRates.length;index++) {
			if(printerStatus.vatRates[index].compareTo(Decimals.ofInt(101)) != 0) {
				Decimal valSum;
				boolean exempt;
				if(printerStatus.vatRates[index].compareTo(Decimals.ofInt(100)) == 0) {
					valSum = Decimals.ofInt(0);
					exempt = true;
				}
				else {
					valSum = Decimals.copy(printerStatus.vatRates[index]);
					exempt = false;
				}
				Decimal valVat = valSum.divide(Decimals.HUNDRED,4).add(Decimals.ofInt(1));
				report.setCounterEntry(pos,valSum,exempt,(char)('A' + index),printerStatus.counterTotals[index].divide(valVat,2),printerStatus.counterTotals[index]);
				pos++;
			}
		}
		report.couterSummaryPresent = true;

		report.fiscalRecords = printerStatus.fiscalRecords;
		report.financialRecords = printerStatus.financialRecords;
		report.ecrDate = "";

		// Only mode 1 counts as fiscal; every other value is reported as training.
		report.printerMode = printerStatus.mode == 1 ? ReceiptMode.FISCAL : ReceiptMode.TRAINING;
		report.fiscalRecordsPresent = true;
		report.financialRecordsPresent = true;
		report.ecrDatePresent = true;
		report.printerModePresent = true;
		return report;
	}
}
