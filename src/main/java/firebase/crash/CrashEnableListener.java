package firebase.crash;

import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.crash.FirebaseCrash;

/**
 * Applies the stored enabled and persistent flags through crash.setCollectionEnabled once the
 * awaited task succeeds; a failed task triggers nothing here.
 */
public final class CrashEnableListener implements OnSuccessListener<Void> {

    public final FirebaseCrash crash;

    public final boolean enabled;

    public final boolean persistent;

    public CrashEnableListener(
            FirebaseCrash crash,
            boolean enabled,
            boolean persistent
    ) {
        this.crash = crash;
        this.enabled = enabled;
        this.persistent = persistent;
    }

    @Override
    public void onSuccess(Void result) {
        crash.setCollectionEnabled(enabled, persistent);
    }
}
