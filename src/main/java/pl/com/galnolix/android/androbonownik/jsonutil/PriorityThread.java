/*
 * Runs the given Runnable on a thread that first raises its own priority to urgent-display level.
 */
package pl.com.galnolix.android.androbonownik.jsonutil;

import android.os.Process;

public class PriorityThread extends Thread {
    public PriorityThread(Runnable runnable) {
        super(runnable);
    }

    @Override
    public void run() {
        Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_DISPLAY);
        super.run();
    }
}
