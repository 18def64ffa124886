/*
 * Stands in for the FTPClient of the ftp4j library (it.sauronsoftware.ftp4j), which no package
 * registry serves. It has only the members that app.remote.RemoteClient and
 * app.license.LicenseManager call, under ftp4j's names, and hands the work on to Apache
 * commons-net. Security 0 is plain FTP; security 1 is implicit FTPS: every connection, control and
 * data, is opened through the SSL socket factory, and the data channel is protected (PBSZ 0, PROT P)
 * after login. Transfers are binary.
 */
package it.sauronsoftware.ftp4j;

import org.apache.commons.net.MalformedServerReplyException;
import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPReply;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.net.ssl.SSLSocketFactory;

public class FTPClient {

    private static final int SECURITY_FTP = 0;
    private static final int SECURITY_FTPS = 1;

    private final org.apache.commons.net.ftp.FTPClient client = new org.apache.commons.net.ftp.FTPClient();
    private SSLSocketFactory sslSocketFactory = (SSLSocketFactory) SSLSocketFactory.getDefault();
    private boolean passive = true;
    private int security = SECURITY_FTP;

    public void setSSLSocketFactory(SSLSocketFactory sslSocketFactory) {
        this.sslSocketFactory = sslSocketFactory;
    }

    public void setPassive(boolean passive) {
        this.passive = passive;
    }

    public void setSecurity(int security) {
        if (security != SECURITY_FTP && security != SECURITY_FTPS)
            throw new IllegalArgumentException("Invalid security: " + security);
        this.security = security;
    }

    public String[] connect(String host, int port) throws IOException, FTPIllegalReplyException, FTPException {
        client.setSocketFactory(security == SECURITY_FTPS ? sslSocketFactory : null);
        try {
            client.connect(host, port);
        } catch (MalformedServerReplyException e) {
            client.disconnect();
            throw new FTPIllegalReplyException();
        }
        if (!FTPReply.isPositiveCompletion(client.getReplyCode())) {
            String reply = client.getReplyString();
            client.disconnect();
            throw new FTPException(reply);
        }
        if (passive)
            client.enterLocalPassiveMode();
        else
            client.enterLocalActiveMode();
        return client.getReplyStrings();
    }

    public void login(String username, String password) throws IOException, FTPException {
        check(client.login(username, password));
        check(client.setFileType(FTP.BINARY_FILE_TYPE));
        if (security == SECURITY_FTPS) {
            check(FTPReply.isPositiveCompletion(client.sendCommand("PBSZ", "0")));
            check(FTPReply.isPositiveCompletion(client.sendCommand("PROT", "P")));
        }
    }

    public boolean isConnected() {
        return client.isConnected();
    }

    public void disconnect(boolean sendQuitCommand) throws IOException {
        try {
            if (sendQuitCommand)
                client.logout();
        } finally {
            client.disconnect();
        }
    }

    public void changeDirectory(String path) throws IOException, FTPException {
        check(client.changeWorkingDirectory(path));
    }

    public void createDirectory(String directoryName) throws IOException, FTPException {
        check(client.makeDirectory(directoryName));
    }

    public void deleteFile(String path) throws IOException, FTPException {
        check(client.deleteFile(path));
    }

    public void rename(String oldPath, String newPath) throws IOException, FTPException {
        check(client.rename(oldPath, newPath));
    }

    public long fileSize(String path) throws IOException, FTPException {
        String size = client.getSize(path);
        check(size != null);
        return Long.parseLong(size.trim());
    }

    public String[] listNames() throws IOException, FTPException {
        String[] names = client.listNames();
        check(names != null);
        return names;
    }

    public void download(String remoteFileName, File localFile) throws IOException, FTPException {
        boolean done;
        try (OutputStream out = new FileOutputStream(localFile)) {
            done = client.retrieveFile(remoteFileName, out);
        }
        if (!done)
            localFile.delete();
        check(done);
    }

    public void upload(File file) throws IOException, FTPException {
        try (InputStream in = new FileInputStream(file)) {
            check(client.storeFile(file.getName(), in));
        }
    }

    public void append(String fileName, InputStream inputStream, long streamOffset, FTPDataTransferListener listener)
            throws IOException, FTPException {
        inputStream.skip(streamOffset);
        check(client.appendFile(fileName, inputStream));
    }

    private void check(boolean ok) throws FTPException {
        if (!ok)
            throw new FTPException(client.getReplyString());
    }
}
