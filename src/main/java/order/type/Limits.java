/*
 * Holds two public mutable static integer limits, initially 4 and 9.
 */
package order.type;

public class Limits {

  public static int firstLimit = 4;
  public static int secondLimit = 9;
}
