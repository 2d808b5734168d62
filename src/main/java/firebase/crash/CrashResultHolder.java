package firebase.crash;

import android.support.annotation.NonNull;

import com.google.firebase.crash.FirebaseCrash;

/**
 * Crash result holder
 */
public final class CrashResultHolder {

    /**
     * Firebase crash
     */
    public final FirebaseCrash crash;

    /**
     * Result holder
     */
    public CrashResultHolder(@NonNull FirebaseCrash crash) {
        // CrashInitTask passes the loaded module, or null, to this crash's onModuleLoaded.
        this.crash = crash;
    }
}
