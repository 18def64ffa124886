/*
 * A device link whose open and close do nothing and which always reports ready.
 */
package fiscal.printer;

public class NoOpHandler implements DeviceLink {

    @Override
    public void open() {
    }

    @Override
    public void close() {
    }

    @Override
    public boolean isReady() {
        return true;
    }
}
