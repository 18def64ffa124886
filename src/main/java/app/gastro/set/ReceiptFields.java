/*
 * Receives values through the ConfigSink setters and stores each one in a receipt field; every
 * field starts as 0 or an empty string.
 */
package app.gastro.set;

import app.remote.config.ConfigSink;

public class ReceiptFields implements ConfigSink {

    private int copies;
    private int fontSize;
    private String line1;
    private String line2;
    private String line3;
    private String line4;
    private String line5;
    private String line6;
    private String line7;
    private String line8;
    private String line9;
    private String line10;
    private String line11;
    private String line12;
    private String line13;
    private int lineSpacing;
    private String footer;

    public ReceiptFields() {
        this.copies = 0;
        this.fontSize = 0;

        this.line1 = "";
        this.line2 = "";
        this.line3 = "";
        this.line4 = "";
        this.line5 = "";
        this.line6 = "";
        this.line7 = "";
        this.line8 = "";
        this.line9 = "";
        this.line10 = "";
        this.line11 = "";
        this.line12 = "";
        this.line13 = "";
        this.lineSpacing = 0;
        this.footer = "";

    }

    /**
     * The setters map onto fields by position, not by name: host to line10, username to line1,
     * password to line4, passphrase to line3, known hosts to line5, private key to line8, charset
     * to line9, remote directory to line6, local directory to line2, proxy to line7, and timeout
     * into fontSize.
     */
    public void setHost(String s) {
        this.line10 = s;
    }

    public void setUsername(String s) {
        line1 = s;
    }

    public void setPassword(String s) {
        line4 = s;
    }

    public void setPassphrase(String s) {
        line3 = s;
    }

    public void setKnownHostsFile(String s) {
        line5 = s;
    }

    public void setPrivateKeyFile(String s) {
        line8 = s;
    }

    public void setCharset(String s) {
        line9 = s;
    }

    public void setRemoteDirectory(String s) {
        line6 = s;
    }

    public void setLocalDirectory(String s) {
        line2 = s;
    }

    public void setProxy(String s) {
        line7 = s;
    }

    public void setTimeout(int timeout) {
        fontSize = timeout;
    }

}
