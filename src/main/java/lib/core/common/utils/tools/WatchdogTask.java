package lib.core.common.utils.tools;

import app.util.BusyFlag;

/**
 * Watches a piece of work that is busy from the moment the task is created; each change of the
 * busy state is reported to onStateChanged.
 */
public abstract class WatchdogTask implements Runnable, BusyFlag {

    protected final int timeout;
    private volatile boolean busy = true;

    protected WatchdogTask(int timeout) {
        this.timeout = timeout;
    }

    protected abstract void onTimeout();

    public abstract void onStateChanged(boolean working);

    public abstract boolean shouldContinue();

    @Override
    public boolean isBusy() {
        return busy;
    }

    @Override
    public void setBusy(boolean busy) {
        if (this.busy == busy)
            return;
        this.busy = busy;
        onStateChanged(busy);
    }
}
