package fiscal.printer;

import app.decimal.Decimal;
import app.document.DocumentVisitor;

public interface FiscalPrinter extends DocumentVisitor {

  public interface ReportOption {
  }

  @SuppressWarnings("WeakerAccess")
  public interface PrinterInfo {
    String getHeader();

    String getFooter();

    /**
     * @return - nazwa kasjera/sprzedawcy
     */
    String getCashierName();

    /**
     * @return - numer seryjny drukarki
     */
    String getSerialNumber();

    /**
     * @return - nazwa producenta / model drukarki
     */
    String getName();
  }

  public interface PrinterFeature {
  }

  public interface ReceiptFormat {
    AmountSource[] getFiscalItems();

    AmountSource[] getNonFiscalItems();

    boolean isValid();

    int getRateCount();

    boolean isEmpty();
  }

  public interface AmountSource {
    Decimal getAmount();
  }

  enum DiscountType {
    NONE,
    /**
     * rabat procentowy
     */
    RATE,
    VALUE,
  }


  enum DiscountMode {
    DISCOUNT_IN_VALUE_1, DISCOUNT_IN_VALUE_2, DISCOUNT_IN_PRICE
  }

  @SuppressWarnings("WeakerAccess")
  public enum ReceiptMode {
    TRAINING, FISCAL
  }

  public interface PrinterExtension {
  }

  @SuppressWarnings("SpellCheckingInspection")
  /**
   * Typ identyfikatora klienta
   */
  public enum CustomerIdType {
    cnIdentifier, cnFullName, cnDbId, cnDbExternalId
  }

  void registerListener(DeviceLink al);

  void closeConnection();

}
