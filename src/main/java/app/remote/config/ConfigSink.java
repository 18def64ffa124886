/*
 * Receives remote-connection settings one at a time through setters: host, username, password,
 * passphrase, known-hosts and private key files, charset, remote and local directories, proxy and
 * timeout.
 */
package app.remote.config;

public interface ConfigSink {
    public void setHost(String mHost);

    public void setUsername(String mUsername);

    public void setPassword(String mPassword);

    public void setPassphrase(String mPassphrase);

    public void setKnownHostsFile(String mKnownHostsFile);

    public void setPrivateKeyFile(String mPrivateKeyFile);

    public void setCharset(String charset);

    public void setRemoteDirectory(String remoteDirectory);

    public void setLocalDirectory(String localDirectory);

    public void setProxy(String mProxy);

    public void setTimeout(int timeout);
}
