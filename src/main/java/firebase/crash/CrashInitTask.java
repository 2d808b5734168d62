/*
 * Runs on a worker thread to finish crash-module setup. It waits up to ten seconds for the module
 * future, then configures the module with the app context, application ID and API key. It then
 * reports the starting foreground state and registers BackgroundCrashListener for later changes.
 * FirebaseCrash.onModuleLoaded, reached through the result holder, receives the module on success
 * or null on any failure.
 */
package firebase.crash;

import android.app.Application;

import com.google.android.gms.common.api.internal.BackgroundDetector;
import com.google.android.gms.common.util.CrashUtils;
import com.google.android.gms.dynamic.ObjectWrapper;
import com.google.android.gms.internal.crash.zzk;
import com.google.android.gms.internal.crash.zzm;
import com.google.android.gms.internal.crash.zzo;

import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;

import java.util.ArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Crash init task
 */
public final class CrashInitTask implements Runnable {

    /**
     * Future of the loaded crash module.
     */
    public final Future<zzm> future;

    /**
     * Firebase app and its context
     */
    public final CrashContext context;

    /**
     * Task timeout
     */
    public final long timeoutMs;

    /**
     * Receives the loaded module.
     */
    public final CrashResultHolder resultHolder;

    /**
     * Init task which waits for zzm load
     */
    public CrashInitTask(
            CrashContext context,
            Future<zzm> moduleFuture,
            CrashResultHolder resultHolder
    ) {
        this.context = context;
        this.future = moduleFuture;
        // Fixed at 10000 ms; the constructor takes no timeout argument.
        this.timeoutMs = 10000L;
        this.resultHolder = resultHolder;
    }

    @Override
    public void run() {
        zzm module;

        try {
            module = this.future.get(timeoutMs, TimeUnit.MILLISECONDS);
        } catch (InterruptedException | ExecutionException | TimeoutException e) {
            // Cancels with interruption so the loading work is asked to stop after a timeout. Any
            // of the three failures counts as no module.
            this.future.cancel(true);
            module = null;
        }

        // Every path ends with exactly one onModuleLoaded call on the holder: null on any failure,
        // the module on success.
        if (module == null) {
            resultHolder.crash.onModuleLoaded(null);
            return;
        }

        try {
            FirebaseApp app = context.app;
            // The app is checked again before its options are read, as CrashContext does before
            // reading the context.
            app.ensureInitialized();
            FirebaseOptions options = app.options;
            zzk config = new zzk(options.applicationId, options.apiKey);
            module.zza(ObjectWrapper.wrap(context.appContext), config);
            module.zza(new ArrayList());
            // BackgroundDetector needs an Application, so the application context is cast. Any
            // exception here, the cast included, lands in the catch below.
            BackgroundDetector.initialize(
                    (Application) context.appContext.getApplicationContext()
            );
            // Sends the starting foreground state before the listener is added, so the module has
            // a state before any change arrives.
            module.zza(!BackgroundDetector.getInstance().isInBackground());
            BackgroundDetector.getInstance().addListener(new BackgroundCrashListener());
        } catch (Exception e) {
            // Any setup failure is written to the dropbox and reported as a missing module.
            CrashUtils.addDynamiteErrorToDropBox(context.appContext, e);
            resultHolder.crash.onModuleLoaded(null);
            return;
        }

        String.valueOf(zzo.zzl()).length();
        resultHolder.crash.onModuleLoaded(module);
    }
}
