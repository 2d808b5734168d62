// Stand-in for firebase-crash's module options (not served): the app's two identifying strings.
package com.google.android.gms.internal.crash;

public class zzk {
    public final String appId;
    public final String apiKey;

    public zzk(String appId, String apiKey) {
        this.appId = appId;
        this.apiKey = apiKey;
    }
}
