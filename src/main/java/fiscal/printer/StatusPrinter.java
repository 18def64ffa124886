/*
 * Reads printer totals, identity and per-rate turnover into a PrinterInfo, running only the
 * queries whose bits are set in options. Each query returns raw bytes that are turned into
 * amounts, text or hex.
 */
package fiscal.printer;

import app.decimal.Decimal;
import app.decimal.Decimals;
import app.logging.Logger;
import app.prefs.Preferences;
import app.serial.SerialPort;

public class StatusPrinter extends BaseStatusPrinter {
   StatusPrinter(Preferences cfg, Preferences defaultCfg, Logger logger, SerialPort port) {
      super(cfg, defaultCfg, logger, port);
   }

   @Override
   public FiscalPrinter.Capabilities readStatus(int options) throws PrinterException {
      this.printOnce();
      int itemCnt = 0;

      // Counts slots not flagged 32768, the unused marker.
      for (int it : slotFlags) {
         if (it != 32768) {
            itemCnt++;
         }
      }

      PrinterStatus.PrinterInfo info = new PrinterStatus.PrinterInfo(itemCnt, "Elzab Omega 1.4");
      // Bit 1: two-byte net and void totals, with byte 1 passed to bytesToAmount before byte 0.
      if ((options & 1) != 0) {
         byte[] bn = this.queryBytes(102, "", 2);
         info.netTotal = bytesToAmount(bn[1], bn[0]);
         info.hasNetTotal = true;
         byte[] v = this.queryBytes(217, "", 2);
         info.voidTotal = bytesToAmount(v[1], v[0]);
         info.hasVoidTotal = true;
      }

      if ((options & 8) != 0) {
         // A failed serial query is ignored, leaving hasSerial false; the version byte prints as
         // two hex digits, 26 giving "1A".
         try {
            byte[] sk = this.queryBytes(101, "", 13);
            info.serialNumber = new String(sk, 0);
            info.hasSerial = true;
         } catch (Exception e) {
            // continue without a serial number
         }

         byte[] vr = this.queryBytes(255, "", 1);
         info.version = String.format("%02X", vr[0]);
         info.hasVersion = true;
      }

      if ((options & 4) != 0) {
         byte[] amt = new byte[5];
         // Bit 4: 35 bytes hold seven 5-byte amounts, one per slot; idx numbers the used slots
         // contiguously, while the letter keeps the slot position, 'A' for slot 0.
         byte[] tl = this.queryBytes(218, "", 35);
         int idx = 0;

         for (int it = 0; it < 7; it++) {
            for (int i = 0; i < 5; i++) {
               amt[i] = tl[it * 5 + i];
            }

            Decimal amount = this.toDecimal(amt);
            Decimal amount2dp = amount.divide(Decimals.HUNDRED, 2);
            Decimal rate;
            boolean buy;
            if (slotFlags[it] == 16384) {
               rate = Decimals.ZERO;
               buy = true;
            } else {
               // 32768 marks an unused slot
               if (slotFlags[it] == 32768) {
                  continue;
               }

               // A flag of 2300 gives a rate of 23.00; flag 16384 instead gives a zero rate with
               // buy set.
               rate = Decimals.ofInt(slotFlags[it]).divide(Decimals.HUNDRED, 2);
               buy = false;
            }

            Decimal total = Decimals.HUNDRED.add(rate);
            // Net takes the rate back out of the gross: 123.00 at rate 23 gives 123.00 - 2829.00 /
            // 123 = 100.00.
            Decimal net = amount2dp.subtract(amount2dp.multiply(rate).divide(total, 2));

            info.addFiscalItem(idx, rate, buy, (char) (it + 65), net, amount2dp);
            idx++;
         }

         info.hasItems = true;
      }

      return info;
   }
}
