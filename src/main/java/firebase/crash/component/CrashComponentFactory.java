package firebase.crash.component;

import lib.vendor.firebase.ComponentContainer;
import lib.vendor.firebase.components.ComponentFactory;
import lib.vendor.firebase.components.ComponentResolver;
import firebase.crash.internal.CrashEventBus;

import com.google.firebase.crash.FirebaseCrash;

/**
 * Crash component factory
 */
public final class CrashComponentFactory implements ComponentFactory {

    /**
     * Shared instance; each create call builds a new FirebaseCrash from the resolved container and
     * event bus.
     */
    public static final ComponentFactory FACTORY = new CrashComponentFactory();

    @Override
    public Object create(ComponentResolver provider) {
        return new FirebaseCrash(provider.get(ComponentContainer.class), provider.get(CrashEventBus.class));
    }
}
