package app.remote;

import android.content.res.Resources;

import app.dialog.BaseApplication;
import c.d.a.b_2;
import c.d.a.c1;
import c.d.a.e1;
import c.d.a.i_2;
import c.d.a.y;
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

    private final y jsch;
    private final c1 session;
    private final i_2 channel;

    private SftpClient(y jsch, c1 session, i_2 channel) {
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
        b_2 channel = null;
        c1 session = null;
        try {
            y jsch = new y();
            Resources r = BaseApplication.getAppContext().getResources();
            InputStream is = r.getAssets().open(asset);
            final File privateKey = new File(BaseApplication.getAppContext().getCacheDir(),
                    asset);
            copyToFile(is, privateKey);

            jsch.c(privateKey.getAbsolutePath(), passphrase);
            privateKey.delete();
            if (callback != null)
                callback.onMessage("jsch.getSession...");
            session = jsch.k(user, host, port);

            Properties properties = new Properties();
            properties.put("StrictHostKeyChecking", "no");
            session.O(properties);
            session.a0(new SftpUserInfo(password));
            session.S(password);
            if (callback != null)
                callback.onMessage("session.connect...");
            session.o();
            if (callback != null)
                callback.onMessage("session.openChannel...");
            channel = session.D("sftp");
            if (callback != null)
                callback.onMessage("channel.connect...");
            channel.c();

            i_2 sftpChannel = (i_2) channel;
            if (remoteDirectory != null && remoteDirectory.length() != 0)
                sftpChannel.U(remoteDirectory);
            return new SftpClient(jsch, session, sftpChannel);
        } catch (Exception ex) {
            if (channel != null) {
                channel.f();
            }
            if (session != null) {
                session.q();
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
            ex.printStackTrace();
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
            channel.U(path);
        } catch (e1 ex) {
            throw new RemoteException2(ex.getMessage(), ex);
        }
    }

    /**
     * Removes file from working SFTP directory
     * @param filename File to be removed.
     * @throws RemoteException2
     */
    public void removeFile(String filename) throws RemoteException2 {
        try {
            channel.o0(filename);
        } catch (e1 ex) {
            throw new RemoteException2(ex.getMessage(), ex);
        }
    }

    /**
     * Removes a remote directory.
     * @param dirname Directory to be removed.
     * @throws RemoteException2
     */
    public void removeDirectory(String dirname) throws RemoteException2 {
        try {
            channel.v0(dirname);
        } catch (e1 ex) {
            throw new RemoteException2(ex.getMessage(), ex);
        }
    }


    /**
     * Terminates working SFTP session.
     * @param force Not used for SFTP.
     */
    public void disconnect(boolean force) {
        if (channel != null)
            channel.f();
        if (session != null)
            session.q();
    }

    /**
     * Downloads the remote file to the local file system.
     * @param remoteFilename Remote filename to be downloaded.
     * @param toFile File in local file system to be saved.
     * @throws RemoteException2
     */
    public void download(String remoteFilename, File toFile) throws RemoteException2 {
        try {
            channel.Y(remoteFilename,toFile.getAbsolutePath());
        } catch (e1 ex) {
            throw new RemoteException2(ex.getMessage(), ex);
        }
    }

    public boolean isConnected() {
        return channel != null && channel.t();
    }

    /**
     * Iterates over working directory, creates and returns collection of entries.
     * @return Collection of entries/files/directories.
     * @throws RemoteException2
     */
    public List<RemoteEntry> listEntries() throws RemoteException2 {
        try {
            Vector<?> files = channel.m0(".");
            ArrayList<RemoteEntry> list = new ArrayList<>();
            for (Object entry : files) {
                list.add(new SftpEntry((i_2.b_2) entry));
            }
            return list;
        } catch (e1 ex) {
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
            channel.u0(oldPath, newPath);
        } catch (e1 ex) {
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
            channel.p0(file.getAbsolutePath(), file.getName());
        } catch (e1 ex) {
            throw new RemoteException2(ex.getMessage(), ex);
        }
    }
}
