package pl.com.galnolix.utils.threads;

/**
 * Runs onTick every period milliseconds on the thread it is started on, skipping ticks while
 * paused, until stop is called.
 */
public abstract class PeriodicTask implements Runnable {

    private final int period;
    private volatile boolean paused = false;
    private volatile boolean stopped = false;

    protected PeriodicTask(int period) {
        this.period = period;
    }

    protected abstract void onTick();

    @Override
    public void run() {
        while (!stopped) {
            try {
                Thread.sleep(period);
            } catch (InterruptedException e) {
                return;
            }
            if (!stopped && !paused)
                onTick();
        }
    }

    public void setPaused(boolean paused) {
        this.paused = paused;
    }

    public void pause() {
        setPaused(true);
    }

    public void stop() {
        stopped = true;
    }
}
