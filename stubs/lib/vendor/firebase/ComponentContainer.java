// Stand-in for the Firebase app object of firebase-common (not served): holds the application
// context and the app's settings, and refuses use once deleted.
package lib.vendor.firebase;

import android.content.Context;

public class ComponentContainer {
    public final Context context;
    public final CrashSettings settings;
    public boolean deleted;

    public ComponentContainer(Context context, CrashSettings settings) {
        this.context = context.getApplicationContext();
        this.settings = settings;
    }

    public void ensureInitialized() {
        if (deleted) throw new IllegalStateException("FirebaseApp was deleted");
    }
}
