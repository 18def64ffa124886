/*
 * Sub-interface of ResourceCallback that declares no methods of its own.
 */
package resource.callback;

public interface ExtendedCallback extends ResourceCallback {
}
