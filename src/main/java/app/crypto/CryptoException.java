/*
 * Checked error raised by app.crypto; its package-private constructors keep creation inside that
 * package.
 */
package app.crypto;

public final class CryptoException extends Exception {

    CryptoException(String msg) {
        super(msg);
    }

    CryptoException(String msg, Throwable cause) {
        super(msg, cause);
    }
}
