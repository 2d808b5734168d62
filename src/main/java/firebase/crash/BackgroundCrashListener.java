package firebase.crash;

import com.google.android.gms.common.api.internal.BackgroundDetector;
import com.google.android.gms.internal.crash.zzh;
import com.google.firebase.crash.FirebaseCrash;

/**
 * {@link BackgroundDetector.BackgroundStateChangeListener} that reports
 * foreground state changes of the app
 */
public final class BackgroundCrashListener implements BackgroundDetector.BackgroundStateChangeListener {

    /**
     * Passes true when the app comes to the foreground; nothing is submitted while
     * crash.isModuleMissing() returns true.
     */
    @Override
    public void onBackgroundStateChanged(boolean background) {
        FirebaseCrash crash = FirebaseCrash.getInstance();
        boolean foreground = !background;
        if (!crash.isModuleMissing()) {
            crash.executor.submit(new zzh(crash.context, crash.loadedModule, foreground));
        }
    }
}
