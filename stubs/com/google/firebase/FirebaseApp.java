// Stand-in for the Firebase app object of firebase-common (not served pre-AndroidX): holds the application
// context and the app's settings, refuses use once deleted, and at start makes the crash component.
package com.google.firebase;

import android.content.Context;

import firebase.crash.component.CrashComponentFactory;
import com.google.firebase.components.ComponentContainer;

public class FirebaseApp {
    public final Context context;
    public final FirebaseOptions options;
    public boolean deleted;

    public FirebaseApp(Context context, FirebaseOptions options) {
        this.context = context.getApplicationContext();
        this.options = options;
    }

    /**
     * As the real initializeApp at start: the app object, and the crash reporter its registrar
     * makes. This build has no Firebase project keys: the app id is the package name.
     */
    public static FirebaseApp initializeApp(Context context) {
        // Both settings are fixed here, with an empty API key, whereas Firebase's initializeApp
        // reads the app's options from its resources.
        final FirebaseApp app = new FirebaseApp(context, new FirebaseOptions(context.getPackageName(), ""));
        CrashComponentFactory.FACTORY.create(new ComponentContainer() {
            @Override
            public <T> T get(Class<T> type) {
                return type == FirebaseApp.class ? type.cast(app) : null;
            }
        });
        return app;
    }

    public void ensureInitialized() {
        if (deleted) throw new IllegalStateException("FirebaseApp was deleted");
    }
}
