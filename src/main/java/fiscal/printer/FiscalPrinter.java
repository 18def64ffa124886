/*
 * Sets the contract for fiscal printer drivers: besides visiting documents through
 * DocumentVisitor, an implementation accepts a DeviceLink listener and can close its connection.
 * The nested types describe printer details, receipt layout, discounts, receipt mode, cashiers and
 * kinds of customer identifier used by implementations.
 */
package fiscal.printer;

import app.decimal.Decimal;
import app.document.DocumentVisitor;

public interface FiscalPrinter extends DocumentVisitor {

  /**
   * Declares no methods; like the other empty nested interfaces here, it works purely as a type
   * that implementations can carry.
   */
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

  /**
   * Describes report output as lines of amounts plus flags; LegacyStatusParser.buildReport returns
   * a Reports.FiscalReport through this type.
   */
  public interface ReceiptFormat {
    AmountSource[] getPrimaryLines();

    AmountSource[] getSecondaryLines();

    boolean isFiscalOnly();

    int getLineCount();

    boolean isCopyAllowed();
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

  public interface ReceiptTrailerMarker {
  }

  public interface ReceiptPrintable {
  }

  public interface ReceiptDocument {
  }

  public interface Cashier {
    String getName();

    String getFirstName();

    String getLastName();

    String getDbId();

    String getExternalId();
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
