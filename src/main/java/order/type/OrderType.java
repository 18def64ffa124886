package order.type;

/**
 * Code 0 and any unrecognised code both map to EMPTY through fromCode.
 */
public enum OrderType {

  EMPTY(0),
  EAT_IN(1),
  TAKEAWAY(2);

  private final int code;

  OrderType(int code) {
    this.code = code;
  }

  /**
   * Maps an integer code to an enum constant; unknown codes give EMPTY.
   */
  public static OrderType fromCode(int code) {
    switch (code) {
      case 1:
        return EAT_IN;
      case 2:
        return TAKEAWAY;
      default:
        return EMPTY;
    }
  }

  /**
   * Returns the numeric code of this constant.
   */
  public int getCode() {
    return code;
  }
}
