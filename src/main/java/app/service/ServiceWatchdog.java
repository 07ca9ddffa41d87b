/*
 * Background thread that checks two services by class name and restarts any that is not running.
 * Each pass first waits on a private lock, for checkIntervalMs when not paused or with no timeout
 * when paused, then runs the checks. An interrupt during either wait ends the loop. requestStop
 * sets the stop flag and interrupts, so a waiting thread exits without finishing its wait.
 */
package app.service;

import android.content.Context;
import android.util.Log;

import app.util.ServiceUtils;

public class ServiceWatchdog extends Thread {

    final String logTag = "ThreadServiceCheck";
    /**
     * 20 * 1000 = 20000 ms, so an unpaused thread checks about every 20 seconds.
     */
    long checkIntervalMs = 20 * 1000;

    boolean stopped = false;
    boolean paused = false;

    Context context;

    public ServiceWatchdog(Context context) {
        this.context = context;
    }

    public void requestStop() {
        stopped = true;
        interrupt();
    }

    private final byte[] lock = new byte[]{0};

    @Override
    public void run() {
        super.run();
        while (!stopped) {
            if (paused) {
                synchronized (lock) {
                    try {
                        // No timeout: the thread stays here until lock is notified or the thread
                        // is interrupted.
                        lock.wait();
                    } catch (InterruptedException e) {
                        Log.e(logTag, "LOCK_WAIT", e);
                        break;
                    }
                }
            } else {
                synchronized (lock) {
                    try {
                        lock.wait(checkIntervalMs);
                    } catch (InterruptedException e) {
                        Log.e(logTag, "LOCK_WAIT " + checkIntervalMs, e);
                        break;
                    }
                }
            }
            // Any exception from checking or starting either service is logged and the loop keeps
            // going, so one failure does not end the watchdog.
            try {
                String probeSrvName = "com.lornevan.tcg.ap.service.DaemonService";
                if (!ServiceUtils.isServiceRunning(context, probeSrvName)) {
                    Log.i(logTag, "restart service " + probeSrvName);
                    ServiceUtils.startDaemonService(context);
                }
                probeSrvName = "com.lornevan.tcg.USBService";
                if (!ServiceUtils.isServiceRunning(context, probeSrvName)) {
                    Log.i(logTag, "restart service " + probeSrvName);
                    ServiceUtils.startUsbService(context);
                }
            } catch (Exception e) {
                Log.i(logTag, "start server:", e);
            }
        }//while
        // Reached after stopped becomes true or after an interrupt breaks out of a wait.
        Log.i(logTag, "thread stop.");
    }
}
