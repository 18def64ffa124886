package lib.android.common.app.port;

/**
 * Driver behind a serial port setting.
 */
public enum PortDriver {
    Native
}
