package pos.core.app.customer;

/**
 * Declares no methods; it only types the customer records of a pricing context.
 */
public interface Customer {

}
