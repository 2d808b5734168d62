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
     * Passes true when the app comes to the foreground; nothing is submitted while crash.jK4()
     * returns true.
     */
    @Override
    public void onBackgroundStateChanged(boolean background) {
        FirebaseCrash crash = FirebaseCrash.Jxy();
        boolean foreground = !background;
        if (!crash.jK4()) {
            crash.Jxy.submit(new zzh(crash.V5q, crash.spr, foreground));
        }
    }
}
