/*
 * Declares a device connection that can be opened, closed and checked for readiness.
 */
package fiscal.printer;

public interface DeviceLink {

    public boolean isReady();

    public void open();
    public void close();
}
