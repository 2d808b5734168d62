// Stand-in for the crash-reporting module interface of firebase-crash (not served).
package com.google.android.gms.internal.crash;

import com.google.android.gms.dynamic.IObjectWrapper;

import java.util.List;

public interface zzm {
    void zza(IObjectWrapper context, zzk options);

    void zza(List events);

    void zza(boolean foreground);
}
