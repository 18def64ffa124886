package app.util;

/**
 * Marks work in progress; whoever finishes the work clears it.
 */
public interface BusyFlag {

    boolean isBusy();

    void setBusy(boolean busy);
}
