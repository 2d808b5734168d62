/*
 * Decides how instance-ID requests reach Google Play services by asking the package manager. It
 * checks the installed version, then a broadcast receiver for the token action, then a service for
 * the register action.
 */
package firebase.iid;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

/** How Google Play services on this device takes instance-ID requests. */
public class IidRequestTransport {
    private final Context context;

    public IidRequestTransport(Context context) {
        this.context = context;
    }

    /** 0: none; 1: a service takes them; 2: a broadcast receiver takes them. */
    public int getServiceType() {
        PackageManager pm = context.getPackageManager();
        // Without Google Play services installed, no transport is looked for.
        if (getVersion() < 0) return 0;
        Intent broadcast = new Intent("com.google.iid.TOKEN_REQUEST").setPackage("com.google.android.gms");
        // A receiver for the token broadcast wins over the register service when both exist.
        if (!pm.queryBroadcastReceivers(broadcast, 0).isEmpty()) return 2;
        Intent service = new Intent("com.google.android.c2dm.intent.REGISTER").setPackage("com.google.android.gms");
        return pm.queryIntentServices(service, 0).isEmpty() ? 0 : 1;
    }

    /** Google Play services' version code, or -1 when it is not installed. */
    public int getVersion() {
        try {
            // A missing package raises NameNotFoundException, which is turned into -1.
            return context.getPackageManager().getPackageInfo("com.google.android.gms", 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return -1;
        }
    }
}
