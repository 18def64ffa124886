/*
 * Callback for unit-tagged value updates, text messages and a release call.
 */
package resource.callback;

public interface ResourceCallback {

  enum UnitKind {COUNT, PERCENT}

  void onUpdate(UnitKind unit, int value);

  void onMessage(String message);

  void release();
}
