/*
 * Anything that exposes a string code through its getCode method.
 */
package pricing.codes;

public interface NamedCode {
    String getCode();
}
