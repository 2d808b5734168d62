package firebase.crash.internal;

import com.google.android.gms.common.annotation.KeepForSdk;

/**
 * Listener for {@link CrashResult}.
 */
@KeepForSdk
public interface CrashListener<T> {
    /**
     * Handles a delivered result.
     */
    @KeepForSdk
    void onEvent(CrashResult<T> result);
}
