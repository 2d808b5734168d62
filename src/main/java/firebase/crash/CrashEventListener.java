/*
 * Bridges crash events to FirebaseCrash: each delivered result sets collection, non-persistently,
 * to enabled only when its payload equals Boolean.TRUE.
 */
package firebase.crash;

import firebase.crash.internal.CrashListener;
import firebase.crash.internal.CrashResult;

import com.google.firebase.crash.FirebaseCrash;

public final class CrashEventListener implements CrashListener {

    public final FirebaseCrash crash;

    public CrashEventListener(FirebaseCrash crash) {
        this.crash = crash;
    }

    @Override
    public void onEvent(CrashResult result) {
        if (crash == null) {
            // Throws NullPointerException when no crash instance was given.
            throw null;
        }
        // The payload is the new default of the crash-collection flag.
        crash.setCollectionEnabled(Boolean.TRUE.equals(result.getPayload()), false);
    }
}
