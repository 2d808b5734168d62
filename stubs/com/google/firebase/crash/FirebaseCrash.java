// Stand-in for firebase-crash's FirebaseCrash (not served): loads and initialises the crash module
// on its executor when made, and holds the module, that executor, the init latch and the
// collection flags it was told; sends nothing.
package com.google.firebase.crash;

import android.content.Context;

import com.google.android.gms.internal.crash.zzm;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicReference;

import firebase.crash.CrashContext;
import firebase.crash.CrashInitTask;
import firebase.crash.CrashLoader;
import firebase.crash.CrashResultHolder;
import firebase.crash.internal.CrashEventBus;
import com.google.firebase.FirebaseApp;

public class FirebaseCrash {
    private static FirebaseCrash instance;
    public final ExecutorService executor = Executors.newSingleThreadExecutor();
    public final Context context;
    public final AtomicReference<zzm> loadedModule = new AtomicReference<>();
    public final CountDownLatch initLatch = new CountDownLatch(1);
    public final CrashEventBus eventBus;
    public boolean collectionEnabled = true;
    public boolean collectionPersistent;

    public FirebaseCrash(FirebaseApp app, CrashEventBus eventBus) {
        this.context = app.context;
        this.eventBus = eventBus;
        synchronized (FirebaseCrash.class) {
            instance = this;
        }
        CrashContext crashContext = new CrashContext(app);
        Future<zzm> module = executor.submit(new CrashLoader(crashContext));
        executor.submit(new CrashInitTask(crashContext, module, new CrashResultHolder(this)));
    }

    public static synchronized FirebaseCrash getInstance() {
        return instance;
    }

    /** True while no crash module is loaded. */
    public boolean isModuleMissing() {
        return loadedModule.get() == null;
    }

    /** Takes the loaded module (null when loading failed) and ends the init wait. */
    public void onModuleLoaded(zzm module) {
        loadedModule.set(module);
        initLatch.countDown();
    }

    public synchronized void setCollectionEnabled(boolean enabled, boolean persistent) {
        collectionEnabled = enabled;
        collectionPersistent = persistent;
    }
}
