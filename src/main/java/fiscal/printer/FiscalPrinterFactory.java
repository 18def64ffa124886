package fiscal.printer;

import app.dialog.PrefsStore2;
import app.logging.Logger;
import app.shop.info.ShopInfo;

/**
 * Creates the printer for a model name. The only model built here is "RemoteFiscalPrinter", the
 * kitchen printer reached over the given channel; the other arguments are not used by it.
 */
public class FiscalPrinterFactory {

    public static FiscalPrinter create(String model, PrefsStore2 prefs, Object extra1, Logger logger, Object extra2,
                                       boolean flag1, PrinterChannel channel, boolean flag2, Object extra3,
                                       boolean flag3, ShopInfo shopInfo) throws PrinterException {
        if ("RemoteFiscalPrinter".equals(model)) {
            return new KitchenPrinterProxy(logger, channel);
        }
        throw new PrinterException("Nieobsługiwany model drukarki: " + model);
    }
}
