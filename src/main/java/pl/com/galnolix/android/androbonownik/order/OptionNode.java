/*
 * Empty marker interface, implemented by OptionGroup; it declares no methods.
 */
package pl.com.galnolix.android.androbonownik.order;

public interface OptionNode {

}
