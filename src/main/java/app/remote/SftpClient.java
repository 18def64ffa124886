package app.remote;

import android.content.res.Resources;

import app.dialog.BaseApplication;
import com.jcraft.jsch.Channel;
import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.Session;
import com.jcraft.jsch.SftpException;
import resource.callback.ResourceCallback;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.Vector;

public class SftpClient {

    private final JSch jsch;
    private final Session session;
    private final ChannelSftp channel;

    private SftpClient(JSch jsch, Session session, ChannelSftp channel) {
        this.jsch = jsch;
        this.session = session;
        this.channel = channel;
    }

    /**
     * Creates and returns SFTP connection.
     * @param host SFTP host address.
     * @param user SFTP login.
     * @param password SFTP password.
     * @param remoteDirectory Remote directory to be entered after connecting.
     * @param port SFTP port.
     * @param asset Name of asset file with the private key.
     * @param passphrase Passphrase used for decrypting private key file.
     * @param callback Object used for calling other program parts.
     * @return  Object of connected <strong>SftpClient</strong> class.
     * @throws RemoteException2
     */
    public static SftpClient connect(final String host, final String user, final String password,
            String remoteDirectory, int port, String asset, String passphrase,
            ResourceCallback callback) throws RemoteException2 {
        Channel channel = null;
        Session session = null;
        try {
            JSch jsch = new JSch();
            Resources r = BaseApplication.getAppContext().getResources();
            InputStream is = r.getAssets().open(asset);
            final File privateKey = new File(BaseApplication.getAppContext().getCacheDir(),
                    asset);
            copyToFile(is, privateKey);

            jsch.addIdentity(privateKey.getAbsolutePath(), passphrase);
            privateKey.delete();
            if (callback != null)
                callback.onMessage("jsch.getSession...");
            session = jsch.getSession(user, host, port);

            Properties properties = new Properties();
            properties.put("StrictHostKeyChecking", "no");
            session.setConfig(properties);
            session.setUserInfo(new SftpUserInfo(password));
            session.setPassword(password);
            if (callback != null)
                callback.onMessage("session.connect...");
            session.connect();
            if (callback != null)
                callback.onMessage("session.openChannel...");
            channel = session.openChannel("sftp");
            if (callback != null)
                callback.onMessage("channel.connect...");
            channel.connect();

            ChannelSftp sftpChannel = (ChannelSftp) channel;
            if (remoteDirectory != null && remoteDirectory.length() != 0)
                sftpChannel.cd(remoteDirectory);
            return new SftpClient(jsch, session, sftpChannel);
        } catch (Exception ex) {
            if (channel != null) {
                channel.disconnect();
            }
            if (session != null) {
                session.disconnect();
            }
            throw new RemoteException2(ex.getMessage(), ex);
        }
    }

    private static void copyToFile(InputStream inputStream, File file) {
        OutputStream out = null;
        try {
            out = new FileOutputStream(file);
            int read = 0;
            byte[] bytes = new byte[1024];

            while ((read = inputStream.read(bytes)) > 0)
                out.write(bytes, 0, read);
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        } finally {
            try {
                if (out != null)
                    out.close();
                inputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Changes the remote working directory.
     * @param path Remote directory path.
     * @throws RemoteException2
     */
    public void changeDirectory(String path) throws RemoteException2 {
        try {
            channel.cd(path);
        } catch (SftpException ex) {
            throw new RemoteException2(ex.getMessage(), ex);
        }
    }

    /**
     * Creates a directory in working SFTP directory.
     * @param dirname Directory to be created.
     * @throws RemoteException2
     */
    public void createDirectory(String dirname) throws RemoteException2 {
        try {
            channel.mkdir(dirname);
        } catch (SftpException ex) {
            throw new RemoteException2(ex.getMessage(), ex);
        }
    }

    /**
     * Removes file from working SFTP directory
     * @param filename File to be removed.
     * @throws RemoteException2
     */
    public void deleteFile(String filename) throws RemoteException2 {
        try {
            channel.rm(filename);
        } catch (SftpException ex) {
            throw new RemoteException2(ex.getMessage(), ex);
        }
    }


    /**
     * Terminates working SFTP session.
     * @param force Not used for SFTP.
     */
    public void disconnect(boolean force) {
        if (channel != null)
            channel.disconnect();
        if (session != null)
            session.disconnect();
    }

    /**
     * Downloads the remote file to the local file system.
     * @param remoteFilename Remote filename to be downloaded.
     * @param toFile File in local file system to be saved.
     * @throws RemoteException2
     */
    public void download(String remoteFilename, File toFile) throws RemoteException2 {
        try {
            channel.get(remoteFilename,toFile.getAbsolutePath());
        } catch (SftpException ex) {
            throw new RemoteException2(ex.getMessage(), ex);
        }
    }

    public boolean isConnected() {
        return channel != null && channel.isConnected();
    }

    /**
     * Iterates over working directory, creates and returns collection of entries.
     * @return Collection of entries/files/directories.
     * @throws RemoteException2
     */
    public List<RemoteEntry> listEntries() throws RemoteException2 {
        try {
            Vector<?> files = channel.ls(".");
            ArrayList<RemoteEntry> list = new ArrayList<>();
            for (Object entry : files) {
                list.add(new SftpEntry((ChannelSftp.LsEntry) entry));
            }
            return list;
        } catch (SftpException ex) {
            throw new RemoteException2(ex.getMessage(), ex);
        }
    }

    /**
     * Creates array of file names.
     * @return Array of files names.
     * @throws RemoteException2
     */
    public String[] listNames() throws RemoteException2 {
        List<RemoteEntry> entries = listEntries();
        String[] names = new String[entries.size()];
        for (int i = 0; i < names.length; ++i) {
            names[i] = entries.get(i).getName();
        }
        return names;
    }

    /**
     * Renames a file or directory.
     * @param oldPath Current path or filename.
     * @param newPath New path or filename.
     * @throws RemoteException2
     */
    public void rename(String oldPath, String newPath) throws RemoteException2 {
        try {
            channel.rename(oldPath, newPath);
        } catch (SftpException ex) {
            throw new RemoteException2(ex.getMessage(), ex);
        }
    }

    /**
     * Uploads file to working SFTP directory.
     * @param file File to be uploaded.
     * @throws RemoteException2
     */
    public void upload(File file) throws RemoteException2 {
        try {
            channel.put(file.getAbsolutePath(), file.getName());
        } catch (SftpException ex) {
            throw new RemoteException2(ex.getMessage(), ex);
        }
    }
}
