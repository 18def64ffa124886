/*
 * Checked exception for remote resource failures, with a message and optionally a cause.
 */
package remote.client;

public class RemoteResourceException extends Exception {

  public RemoteResourceException(String s) {
    super(s);
  }

  public RemoteResourceException(String s, Throwable throwable) {
    super(s, throwable);
  }
}
