package app.remote;

import android.content.Context;

import app.dialog.BaseApplication;
import app.net.Connectivity;
import pl.com.galnolix.android.androbonownik.R;
import it.sauronsoftware.ftp4j.FTPClient;
import it.sauronsoftware.ftp4j.FTPException;
import it.sauronsoftware.ftp4j.FTPIllegalReplyException;
import resource.callback.ResourceCallback;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public class RemoteClient {

    private FTPClient ftpClient = null;
    private SftpClient sftpClient = null;

    private RemoteClient() { }

    /**
     * Connects to remote domain using FTP/FTPS protocol.
     * @param fileJKS Name of file with a certificate for encrypted connection.
     * @param ftpCertPassword Password to encrypted certificate.
     * @param ftpConnectProtocol Secure FTP protocol type.
     * @param ftpHost FTP host address.
     * @param ftpPort FTP port.
     * @param ftpConnectProtocolFail Secure FTP protocol type in case of connection fail.
     * @param ftpHostFail FTP host address in case of connection fail.
     * @param ftpPortFail FTP port in case of connection fail.
     * @param ftpUserName FTP username.
     * @param ftpPassword FTP password.
     * @param callback Object used for calling other program parts.
     * @return RemoteClient object with established connection.
     * @throws FTPIllegalReplyException
     * @throws FTPException
     * @throws IOException
     */
    public static RemoteClient connectFtps(String fileJKS, String ftpCertPassword, int ftpConnectProtocol,
            String ftpHost, int ftpPort, int ftpConnectProtocolFail, String ftpHostFail, int ftpPortFail,
            String ftpUserName, String ftpPassword, ResourceCallback callback) throws FTPIllegalReplyException, FTPException, IOException {

        Context ctx = BaseApplication.getAppContext();
        FTPClient ftpClient = new FTPClient();
        System.setProperty("sun.security.ssl.allowUnsafeRenegotiation", "true");
        InputStream certificateStream = ctx.getResources().getAssets().open(fileJKS);
        ftpClient.setSSLSocketFactory(Connectivity.loadKeyStore(certificateStream, ftpCertPassword));
        ftpClient.setPassive(true);

        try {
            if (callback != null) {
                callback.onMessage(BaseApplication.getAppContext().getString(R.string.connecting));
            }
            ftpClient.setSecurity(ftpConnectProtocol);
            ftpClient.connect(ftpHost, ftpPort);
        } catch (Exception ex) {
            if (callback != null) {
                callback.onMessage(BaseApplication.getAppContext().getString(R.string.connectingFallback));
            }
            ftpClient.setSecurity(ftpConnectProtocolFail);
            ftpClient.connect(ftpHostFail, ftpPortFail);
        }
        boolean loggedIn = false;
        try {
            ftpClient.login(ftpUserName, ftpPassword);
            loggedIn = true;
        } finally {
            if (!loggedIn) {
                try {
                    ftpClient.disconnect(false);
                } catch (Exception ignored) {
                }
            }
        }

        RemoteClient remote = new RemoteClient();
        remote.ftpClient = ftpClient;
        return remote;
    }


    /***
     * Connects to remote domain using SFTP protocol.
     * @param host SFTP host address.
     * @param user SFTP login.
     * @param password SFTP password.
     * @param remoteDirectory Remote directory to be entered after connecting.
     * @param port SFTP port.
     * @param asset Name of asset file with the private key.
     * @param passphrase Passphrase used for decrypting private key file.
     * @param callback Object used for calling other program parts.
     * @return RemoteClient object with established connection.
     * @throws RemoteException2
     */
    public static RemoteClient connectSftp(final String host, final String user, final String password,
            String remoteDirectory, int port, String asset, String passphrase,
            ResourceCallback callback) throws RemoteException2 {

        SftpClient sftpClient = SftpClient.connect(host, user, password, remoteDirectory, port, asset, passphrase,
                callback);
        RemoteClient remote = new RemoteClient();
        remote.sftpClient = sftpClient;
        return remote;
    }

    /**
     * Changes the remote working directory.
     * @param path Remote directory path.
     * @throws RemoteException2
     */
    public void changeDirectory(String path) throws RemoteException2 {
        if (ftpClient != null) {
            try {
                ftpClient.changeDirectory(path);
            } catch (Exception ex) {
                throw new RemoteException2(ex.getMessage(), ex);
            }
        } else if (sftpClient != null) {
            sftpClient.changeDirectory(path);
        } else {
            throw new RemoteException2("Błąd programisty: Brak klienta SFTP/FTPS!");
        }
    }

    /**
     * Creates a directory in the remote working directory.
     * @param dirname Directory to be created.
     * @throws RemoteException2
     */
    public void createDirectory(String dirname) throws RemoteException2 {
        if (ftpClient != null) {
            try {
                ftpClient.createDirectory(dirname);
            } catch (Exception ex) {
                throw new RemoteException2(ex.getMessage(), ex);
            }
        } else if (sftpClient != null) {
            sftpClient.createDirectory(dirname);
        } else {
            throw new RemoteException2("Błąd programisty: Brak klienta SFTP/FTPS!");
        }
    }

    /**
     * Removes file from the remote working directory.
     * @param filename File to be removed.
     * @throws RemoteException2
     */
    public void deleteFile(String filename) throws RemoteException2 {
        if (ftpClient != null) {
            try {
                ftpClient.deleteFile(filename);
            } catch (Exception ex) {
                throw new RemoteException2(ex.getMessage(), ex);
            }
        } else if (sftpClient != null) {
            sftpClient.deleteFile(filename);
        } else {
            throw new RemoteException2("Błąd programisty: Brak klienta SFTP/FTPS!");
        }
    }

    /**
     * Terminates the working FTPS or SFTP session.
     * @param force Flag passed to the FTPS client; not used for SFTP.
     */
    public void disconnect(boolean force) {
        if (ftpClient != null) {
            try {
                ftpClient.disconnect(force);
            } catch (Exception ex) {
            }
        } else if (sftpClient != null) {
            sftpClient.disconnect(force);
        }
    }

    /**
     * Downloads the remote file to the local file system.
     * @param remoteFilename Remote filename to be downloaded.
     * @param toFile File in local file system to be saved.
     * @throws RemoteException2
     */
    public void download(String remoteFilename, File toFile) throws RemoteException2 {
        if (ftpClient != null) {
            try {
                ftpClient.download(remoteFilename, toFile);
            } catch (Exception ex) {
                throw new RemoteException2(ex.getMessage(), ex);
            }
        } else if (sftpClient != null) {
            sftpClient.download(remoteFilename, toFile);
        } else {
            throw new RemoteException2("Błąd programisty: Brak klienta SFTP/FTPS!");
        }
    }

    public boolean isConnected() {
        if (ftpClient != null) {
            return ftpClient.isConnected();
        } else if (sftpClient != null) {
            return sftpClient.isConnected();
        } else {
            return false;
        }
    }

    /**
     * Creates array of file names.
     * @return Array of files names.
     * @throws RemoteException2
     */
    public String[] listNames() throws RemoteException2 {
        if (ftpClient != null) {
            try {
                return ftpClient.listNames();
            } catch (Exception ex) {
                throw new RemoteException2(ex.getMessage(), ex);
            }
        } else if (sftpClient != null) {
            return sftpClient.listNames();
        } else {
            throw new RemoteException2("Błąd programisty: Brak klienta SFTP/FTPS!");
        }
    }

    /**
     * Renames a file or directory.
     * @param oldPath Current path or filename.
     * @param newPath New path or filename.
     * @throws RemoteException2
     */
    public void rename(String oldPath, String newPath) throws RemoteException2 {
        if (ftpClient != null) {
            try {
                ftpClient.rename(oldPath, newPath);
            } catch (Exception ex) {
                throw new RemoteException2(ex.getMessage(), ex);
            }
        } else if (sftpClient != null) {
            sftpClient.rename(oldPath, newPath);
        } else {
            throw new RemoteException2("Błąd programisty: Brak klienta SFTP/FTPS!");
        }
    }

    /**
     * Uploads file to the remote working directory.
     * @param file File to be uploaded.
     * @throws RemoteException2
     */
    public void upload(File file) throws RemoteException2 {
        if (ftpClient != null) {
            try {
                ftpClient.upload(file);
            } catch (Exception ex) {
                throw new RemoteException2(ex.getMessage(), ex);
            }
        } else if (sftpClient != null) {
            sftpClient.upload(file);
        } else {
            throw new RemoteException2("Błąd programisty: Brak klienta SFTP/FTPS!");
        }
    }

}
