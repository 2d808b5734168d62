// Stand-in for firebase-crash's feature flags (not served): the crash module is enabled.
package com.google.android.gms.internal.crash;

import android.content.Context;

import java.util.concurrent.atomic.AtomicReference;

public class zzs {
    public static final AtomicReference<Boolean> zzap = new AtomicReference<>(Boolean.TRUE);

    public static void initialize(Context context) {
    }
}
