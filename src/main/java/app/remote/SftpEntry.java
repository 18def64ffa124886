/*
 * Keeps the file name and long listing line of one SFTP directory entry; SftpClient.listEntries
 * builds these, and listNames reads only the name.
 */
package app.remote;

import com.jcraft.jsch.ChannelSftp;

class SftpEntry implements RemoteEntry {

    private final String name;
    private final String longName;

    SftpEntry(ChannelSftp.LsEntry entry) {
        name = entry.getFilename();
        longName = entry.getLongname();
    }

    @Override
    public String getName() {
        return name;
    }
}
