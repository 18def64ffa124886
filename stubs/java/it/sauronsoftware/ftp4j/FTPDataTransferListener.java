/*
 * Stands in for ftp4j's FTPDataTransferListener (it.sauronsoftware.ftp4j, not served by a package
 * registry). Its only caller passes null to FTPClient.append, so it declares no member.
 */
package it.sauronsoftware.ftp4j;

public interface FTPDataTransferListener {
}
