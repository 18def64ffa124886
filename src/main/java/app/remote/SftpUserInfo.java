/*
 * Answers JSch's interactive callbacks without user input: it hands back the password given to the
 * constructor and returns true for every password, passphrase and yes/no prompt, while showMessage
 * discards its text.
 */
package app.remote;

import com.jcraft.jsch.UserInfo;

class SftpUserInfo implements UserInfo {

    private final String password;

    SftpUserInfo(String password) {
        this.password = password;
    }

    @Override
    public String getPassphrase() {
        return "";
    }

    @Override
    public String getPassword() {
        return password;
    }

    @Override
    public boolean promptPassword(String prompt) {
        return true;
    }

    @Override
    public boolean promptPassphrase(String prompt) {
        return true;
    }

    @Override
    public void showMessage(String s) {
    }

    @Override
    public boolean promptYesNo(String prompt) {
        return true;
    }
}
