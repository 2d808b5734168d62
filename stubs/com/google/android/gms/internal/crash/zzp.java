// Stand-in for firebase-crash's "module not available" error (not served).
package com.google.android.gms.internal.crash;

public class zzp extends Exception {
    public zzp(String message) {
        super(message);
    }
}
