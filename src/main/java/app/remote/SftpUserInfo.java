package app.remote;

import c.d.a.n1;

class SftpUserInfo implements n1 {

    private final String password;

    SftpUserInfo(String password) {
        this.password = password;
    }

    @Override
    public String b() {
        return "";
    }

    @Override
    public boolean a(String prompt) {
        return true;
    }

    @Override
    public void c(String s) {
    }

    @Override
    public boolean d(String prompt) {
        return true;
    }
}
