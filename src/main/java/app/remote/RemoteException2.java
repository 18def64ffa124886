/*
 * Checked exception raised by RemoteClient and SftpClient, usually wrapping the underlying library
 * error as cause.
 */
package app.remote;

public class RemoteException2 extends Exception {
    public RemoteException2(String message) {
        super(message);
    }
    public RemoteException2(String message, Throwable cause) {
        super(message, cause);
    }
}
