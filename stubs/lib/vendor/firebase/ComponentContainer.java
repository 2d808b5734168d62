// Stand-in for the Firebase app object of firebase-common (not served): holds the application
// context and the app's settings, refuses use once deleted, and at start makes the crash component.
package lib.vendor.firebase;

import android.content.Context;

import firebase.crash.component.CrashComponentFactory;
import lib.vendor.firebase.components.ComponentResolver;

public class ComponentContainer {
    public final Context context;
    public final CrashSettings settings;
    public boolean deleted;

    public ComponentContainer(Context context, CrashSettings settings) {
        this.context = context.getApplicationContext();
        this.settings = settings;
    }

    /**
     * As FirebaseApp.initializeApp at start: the app object, and the crash reporter its registrar
     * makes. This build has no Firebase project keys: the app id is the package name.
     */
    public static ComponentContainer initializeApp(Context context) {
        final ComponentContainer app = new ComponentContainer(context, new CrashSettings(context.getPackageName(), ""));
        CrashComponentFactory.FACTORY.create(new ComponentResolver() {
            @Override
            public <T> T get(Class<T> type) {
                return type == ComponentContainer.class ? type.cast(app) : null;
            }
        });
        return app;
    }

    public void ensureInitialized() {
        if (deleted) throw new IllegalStateException("FirebaseApp was deleted");
    }
}
