/*
 * Builds a PrinterInfo description of a Posnet Combo fiscal box from its tax rate table and from
 * counters queried on the device. readTotals loads the rates if they are not loaded yet and counts
 * those not equal to 101. It then sends one query for each requested flag and copies the answer
 * fields into the result. Flag 1 reads receipt counters (scnt), flags 4 and 0x10 read per-rate
 * totals (stot), and flag 8 reads fiscal status (sfsk). Flag 2 only clears hasLines.
 */
package fiscal.printer;

import app.decimal.Decimal;
import app.decimal.Decimals;
import app.logging.Logger;
import app.prefs.Preferences;
import app.serial.SerialPort;

/**
 * Skrzynka fiskalna Posnet Combo
 */
class PosnetComboPrinter extends ExtendedFiscalPrinter {

	PosnetComboPrinter(Preferences prefs, Preferences serviceContext, Logger logger, final SerialPort port) {
		super(prefs, serviceContext, logger, port);
	}

	@Override
	public Capabilities readTotals(final int flags) throws PrinterException {
		// A null first entry is taken to mean the rate table is not loaded. The loops below read
		// every entry, so they need the table filled.
		if (rates[0] == null) {
			loadRates();
		}

		// stawki z kodem 101 sa pomijane
		int receiptLines = 0;

		// Rate 101 is excluded here and in both loops below, so receiptLines equals the number of
		// items each loop adds. For example, rates 23, 8, 5, 0, 101, 101, 100 give 5.
		for (Decimal rate : rates) {
			if (rate.compareTo2(Decimals.ofInt(101)) != 0) {
				receiptLines++;
			}
		}

		PrinterInfo data = new PrinterInfo(receiptLines, "Posnet Combo DF 1.01");

		// Flags combine, and each set bit adds its own device round trip. Flags 4 and 0x10 each
		// send a separate stot query.
		if ((flags & 1) > 0) {
			Response2 resp = send(new Request2("scnt"));
			data.netTotal = resp.getField("bt").getValue("bt").asDecimal();
			data.grossTotal = resp.getField("bn").getValue("bn").asDecimal();
			data.countTotal = resp.getField("fn").getValue("fn").asDecimal();
			data.voidTotal = resp.getField("rd").getValue("rd").asDecimal();

			data.totalsReport = true;
			data.withTotals = true;
			data.cashierReport = true;
			data.fiscalOnly = true;
		}

		if ((flags & 2) > 0) {
			data.hasLines = false;
		}
 
		if ((flags & 4) > 0) {
			Response2 resp = send(new Request2("stot"));
			Decimal[] nets = new Decimal[7];
			Decimal[] grosses = new Decimal[7];

			// Device amounts arrive in hundredths, so 12345 becomes 123.45 after dividing by 100
			// to two places. nets has seven slots indexed by rate position k.
			nets[0] = resp.getField("pa").getValue("pa").divide(Decimals.HUNDRED, 2);
			nets[1] = resp.getField("pb").getValue("pb").divide(Decimals.HUNDRED, 2);
			nets[2] = resp.getField("pc").getValue("pc").divide(Decimals.HUNDRED, 2);
			nets[3] = resp.getField("pd").getValue("pd").divide(Decimals.HUNDRED, 2);
			nets[4] = resp.getField("pe").getValue("pe").divide(Decimals.HUNDRED, 2);
			nets[5] = resp.getField("pf").getValue("pf").divide(Decimals.HUNDRED, 2);
			nets[6] = resp.getField("pg").getValue("pg").divide(Decimals.HUNDRED, 2);

			// k walks rate positions and also picks the letter, so k + 65 gives A for 0 and B for
			// 1. n counts only kept rates, so item numbers stay consecutive when a 101 rate is
			// skipped. Rate 100 is reported as 0% and non-taxed.
			for (int k = 0, n = 0; k < rates.length; k++) {
				if (rates[k].compareTo2(Decimals.ofInt(101)) != 0) {
					Decimal actRate;
					boolean nontaxed;
					if (rates[k].compareTo2(Decimals.ofInt(100)) == 0) {
						actRate = Decimals.ofInt(0);
						nontaxed = true;
					} else {
						actRate = Decimals.copyOf(rates[k]);
						nontaxed = false;
					}

					// grosses[k] is nets[k] divided by (1 + rate/100), each step rounded to two
					// places. For example, 123.00 at rate 23 gives 123.00 / 1.23 = 100.00, and at
					// rate 100 the divisor is 1.
					Decimal div = actRate.divide(Decimals.ofInt(100), 2);

					Decimal x = Decimals.ONE;
					Decimal y = div.add2(x);

					grosses[k] = nets[k].divide(y, 2);

					data.addFiscalItem(n, actRate, nontaxed, (char) (k + 65), grosses[k], nets[k]);
					n++;
				}
			}
			data.copyAllowed = true;
		}

		// Same per-rate computation as the flag 4 block, but it reads fields fa to fg and records
		// them as non-fiscal items.
		if ((flags & 0x10) > 0) {
			Response2 resp = send(new Request2("stot"));
			Decimal[] nets = new Decimal[7];
			Decimal[] grosses = new Decimal[7];

			nets[0] = resp.getField("fa").getValue("fa").divide(Decimals.HUNDRED, 2);
			nets[1] = resp.getField("fb").getValue("fb").divide(Decimals.HUNDRED, 2);
			nets[2] = resp.getField("fc").getValue("fc").divide(Decimals.HUNDRED, 2);
			nets[3] = resp.getField("fd").getValue("fd").divide(Decimals.HUNDRED, 2);
			nets[4] = resp.getField("fe").getValue("fe").divide(Decimals.HUNDRED, 2);
			nets[5] = resp.getField("ff").getValue("ff").divide(Decimals.HUNDRED, 2);
			nets[6] = resp.getField("fg").getValue("fg").divide(Decimals.HUNDRED, 2);

			for (int k = 0, n = 0; k < rates.length; k++) {
				if (rates[k].compareTo2(Decimals.ofInt(101)) != 0) {
					Decimal actRate;
					boolean nontaxed;
					if (rates[k].compareTo2(Decimals.ofInt(100)) == 0) {
						actRate = Decimals.ofInt(0);
						nontaxed = true;
					} else {
						actRate = Decimals.copyOf(rates[k]);
						nontaxed = false;
					}

					Decimal div = actRate.divide(Decimals.ofInt(100), 2);

					Decimal x = Decimals.ONE;
					Decimal y = div.add2(x);

					grosses[k] = nets[k].divide(y, 2);

					data.addNonFiscalItem(n, actRate, nontaxed, (char) (k + 65), grosses[k], nets[k]);
					n++;
				}
			}

			data.detailedReport = true;
		}

		if ((flags & 8) > 0) {
			Response2 resp = send(new Request2("sfsk"));

			data.surchargeTotal = resp.getField("cl").getValue("cl").asDecimal();

			data.serialNumber = resp.getField("nu").getString("nu");
			// The fs field set to true gives fiscal mode, otherwise training mode.
			data.mode = resp.getField("fs").getBoolean("fs") ? FiscalMode.FISCAL : FiscalMode.TRAINING;

			data.periodReport = true;
			data.dailyReport = true;
			data.staffReport = true;
			data.hasEmarks = false;
		}

		return data;

	}

}
