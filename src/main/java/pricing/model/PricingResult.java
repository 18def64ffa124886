/*
 * Empty interface with no members, usable only as a type marker.
 */
package pricing.model;

public interface PricingResult {

}
