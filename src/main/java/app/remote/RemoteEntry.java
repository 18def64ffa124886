package app.remote;

public interface RemoteEntry {

    /**
     * Returns the entry's file name.
     *
     * @return name File name.
     */
    public String getName();
}
