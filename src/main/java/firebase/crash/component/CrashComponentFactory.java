/*
 * Component factory that builds FirebaseCrash from the container's FirebaseApp and CrashEventBus;
 * FACTORY is one shared instance for registration.
 */
package firebase.crash.component;

import com.google.firebase.FirebaseApp;
import com.google.firebase.components.ComponentFactory;
import com.google.firebase.components.ComponentContainer;
import firebase.crash.internal.CrashEventBus;

import com.google.firebase.crash.FirebaseCrash;

/**
 * Crash component factory
 */
public final class CrashComponentFactory implements ComponentFactory {

    /**
     * Holds no state, so this single instance can serve every create call.
     */
    public static final ComponentFactory FACTORY = new CrashComponentFactory();

    @Override
    public Object create(ComponentContainer provider) {
        return new FirebaseCrash(provider.get(FirebaseApp.class), provider.get(CrashEventBus.class));
    }
}
