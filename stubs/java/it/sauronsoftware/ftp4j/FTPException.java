/*
 * Stands in for ftp4j's FTPException (it.sauronsoftware.ftp4j, not served by a package registry):
 * the server refused a command; the message is its reply. See FTPClient here.
 */
package it.sauronsoftware.ftp4j;

public class FTPException extends Exception {

    public FTPException(String reply) {
        super(reply);
    }
}
