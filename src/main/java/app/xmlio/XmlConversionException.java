/*
 * Checked exception for XML conversion errors, optionally carrying a numeric error code.
 */
package app.xmlio;

public class XmlConversionException extends Exception {

    /**
     * Stays -1 when a constructor without a code is used.
     */
    private int errorCode = -1;

    XmlConversionException(String message) {
        super(message);
    }

    XmlConversionException(String message, int code) {
        super(message);
        errorCode = code;
    }

    XmlConversionException(String message, Throwable cause) {
        super(message, cause);
    }

    XmlConversionException(String message, Throwable cause, int code) {
        super(message, cause);
        errorCode = code;
    }

}
