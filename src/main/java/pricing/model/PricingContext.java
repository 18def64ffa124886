/*
 * Holds only an empty PricingListener interface, with no methods of its own.
 */
package pricing.model;

public interface PricingContext {
    public interface PricingListener {}
}
