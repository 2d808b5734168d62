// Stand-in for firebase-crash's dynamic module loader (not served): it loads a local module that
// records what it is told, and fails with zzp while no module is available.
package com.google.android.gms.internal.crash;

import android.content.Context;

import com.google.android.gms.dynamic.IObjectWrapper;
import com.google.android.gms.dynamic.ObjectWrapper;

import java.util.ArrayList;
import java.util.List;

public class zzo {
    private static final zzo instance = new zzo();
    public static boolean moduleAvailable = true;
    private Module module;

    public static zzo zzl() {
        return instance;
    }

    public synchronized void init(Context context) throws zzp {
        if (!moduleAvailable) throw new zzp("crash module not available");
        if (module == null) module = new Module();
    }

    public synchronized zzm zzm() throws zzp {
        if (module == null) throw new zzp("crash module not loaded");
        return module;
    }

    /** A crash module that records every call. */
    public static class Module implements zzm {
        public final List<String> calls = new ArrayList<>();
        public Object context;
        public zzk options;

        @Override
        public synchronized void zza(IObjectWrapper wrapper, zzk options) {
            this.context = ObjectWrapper.unwrap(wrapper);
            this.options = options;
            calls.add("init");
        }

        @Override
        public synchronized void zza(List events) {
            calls.add("events:" + events.size());
        }

        @Override
        public synchronized void zza(boolean foreground) {
            calls.add("foreground:" + foreground);
        }
    }
}
