/*
 * Blocks its thread for at most 20 seconds until the crash init latch opens; an interruption ends
 * the wait quietly.
 */
package firebase.crash;

import com.google.firebase.crash.FirebaseCrash;

import java.util.concurrent.TimeUnit;

public final class CrashInitWaiter implements Runnable {
    public final FirebaseCrash crash;

    public CrashInitWaiter(FirebaseCrash crash) {
        this.crash = crash;
    }

    @Override
    public void run() {
        FirebaseCrash crash = this.crash;
        if (crash == null) {
            // Throws NullPointerException when no crash instance was given.
            throw null;
        }
        try {
            crash.initLatch.await(20000L, TimeUnit.MILLISECONDS);
        } catch (InterruptedException ignored) {
        }
    }
}
