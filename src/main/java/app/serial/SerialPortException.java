/*
 * Checked exception with only a message, thrown by SerialPort's open, configure, read and write
 * methods.
 */
package app.serial;

public class SerialPortException extends Exception {

    public SerialPortException(String message) {
        super(message);
    }
}
