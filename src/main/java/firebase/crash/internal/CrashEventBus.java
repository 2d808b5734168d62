package firebase.crash.internal;

import com.google.android.gms.common.annotation.KeepForSdk;

import java.util.concurrent.Executor;

/**
 * Registers listeners for typed data.
 */
@KeepForSdk
public interface CrashEventBus {
    /**
     * Registers a {@link CrashListener} for the given type.
     *
     * @param type       class of the data to listen for
     * @param listener   Callback to handle the data
     */
    @KeepForSdk
    <T> void subscribe(Class<T> type,  CrashListener<? super T> listener);

    /**
     * Registers a {@link CrashListener} for the given type.
     *
     * @param type       class of the data to listen for
     * @param executor   Executor to use for callback delivery
     * @param listener   Callback to handle the data
     */
    @KeepForSdk
    <T> void subscribeOn(Class<T> type, Executor executor,  CrashListener<? super T> listener);
}
