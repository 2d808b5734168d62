package firebase.crash;

import android.content.Context;
import android.support.annotation.NonNull;

import lib.vendor.firebase.ComponentContainer;

/**
 * Holds the component container and its application context.
 */
public final class CrashContext {

    /**
     * Component container
     */
    public final ComponentContainer component;

    /**
     * Application context
     */
    public final Context appContext;

    /**
     * Initializes the container and takes its context.
     */
    public CrashContext(@NonNull ComponentContainer component) {
        // Runs before context is read, so appContext is only taken from an initialized container.
        component.ensureInitialized();

        this.appContext = component.context;
        this.component = component;
    }
}
