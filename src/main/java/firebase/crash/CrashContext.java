package firebase.crash;

import android.content.Context;
import android.support.annotation.NonNull;

import com.google.firebase.FirebaseApp;

/**
 * Holds the Firebase app and its application context.
 */
public final class CrashContext {

    /**
     * Firebase app
     */
    public final FirebaseApp app;

    /**
     * Application context
     */
    public final Context appContext;

    /**
     * Checks the app and takes its context.
     */
    public CrashContext(@NonNull FirebaseApp app) {
        // Runs before context is read, so appContext is only taken from an app that is not deleted.
        app.ensureInitialized();

        this.appContext = app.context;
        this.app = app;
    }
}
