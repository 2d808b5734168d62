// Stand-in for firebase-crash's foreground-state task (not served): tells the loaded module
// whether the app is in the foreground.
package com.google.android.gms.internal.crash;

import android.content.Context;

import java.util.concurrent.atomic.AtomicReference;

public class zzh implements Runnable {
    private final AtomicReference<zzm> module;
    private final boolean foreground;

    public zzh(Context context, AtomicReference<zzm> module, boolean foreground) {
        this.module = module;
        this.foreground = foreground;
    }

    @Override
    public void run() {
        zzm loaded = module.get();
        if (loaded != null) loaded.zza(foreground);
    }
}
