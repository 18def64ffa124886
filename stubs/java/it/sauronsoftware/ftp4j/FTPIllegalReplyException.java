/*
 * Stands in for ftp4j's FTPIllegalReplyException (it.sauronsoftware.ftp4j, not served by a package
 * registry): the server's reply could not be read. See FTPClient here.
 */
package it.sauronsoftware.ftp4j;

public class FTPIllegalReplyException extends Exception {
}
