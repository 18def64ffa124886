package app.remote;

import c.d.a.i_2;

class SftpEntry implements RemoteEntry {

    private final String name;
    private final String longName;

    SftpEntry(i_2.b_2 entry) {
        name = entry.c();
        longName = entry.f();
    }

    @Override
    public String getName() {
        return name;
    }
}
