package firebase.crash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.google.android.gms.internal.crash.zzm;
import com.google.android.gms.internal.crash.zzo;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.firebase.crash.FirebaseCrash;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import firebase.crash.component.CrashComponentFactory;
import firebase.crash.internal.CrashResult;
import lib.vendor.firebase.ComponentContainer;
import lib.vendor.firebase.CrashSettings;
import lib.vendor.firebase.components.ComponentResolver;

@RunWith(RobolectricTestRunner.class)
public class CrashModuleTest {
    private final Context app = RuntimeEnvironment.getApplication();
    private final ComponentContainer container = new ComponentContainer(app, new CrashSettings("1:app-id", "api-key"));

    private FirebaseCrash newCrash() {
        return (FirebaseCrash) CrashComponentFactory.FACTORY.create(new ComponentResolver() {
            @Override
            public <T> T get(Class<T> type) {
                return type == ComponentContainer.class ? type.cast(container) : null;
            }
        });
    }

    @After
    public void restore() {
        zzo.moduleAvailable = true;
    }

    @Test
    public void moduleLoadsInitialisesAndFollowsForeground() throws Exception {
        FirebaseCrash crash = newCrash();
        assertSame(crash, FirebaseCrash.Jxy());
        CrashContext context = new CrashContext(container);
        FutureTask<zzm> load = new FutureTask<>(new CrashLoader(context));
        load.run();
        new CrashInitTask(context, load, new CrashResultHolder(crash)).run();
        new CrashInitWaiter(crash).run();

        zzo.Module module = (zzo.Module) crash.spr.get();
        assertFalse(crash.jK4());
        assertEquals("1:app-id", module.options.appId);
        assertEquals(Arrays.asList("init", "events:0", "foreground:true"), module.calls);

        new BackgroundCrashListener().onBackgroundStateChanged(true);
        crash.Jxy.submit(() -> { }).get(5, TimeUnit.SECONDS);
        assertEquals("foreground:false", module.calls.get(3));
    }

    @Test
    public void missingModuleReportsNoModule() throws Exception {
        zzo.moduleAvailable = false;
        FirebaseCrash crash = newCrash();
        CrashContext context = new CrashContext(container);
        FutureTask<zzm> load = new FutureTask<>(new CrashLoader(context));
        load.run();
        assertNull(load.get());
        new CrashInitTask(context, load, new CrashResultHolder(crash)).run();
        assertTrue(crash.jK4());
        assertEquals(0, crash.ln8.getCount());
    }

    @Test
    public void collectionFlagIsApplied() {
        FirebaseCrash crash = newCrash();
        TaskCompletionSource<Void> change = new TaskCompletionSource<>();
        change.getTask().addOnSuccessListener(new CrashEnableListener(crash, false, true));
        change.setResult(null);
        ShadowLooper.idleMainLooper();
        assertFalse(crash.collectionEnabled);
        assertTrue(crash.collectionPersistent);

        new CrashEventListener(crash).onEvent(new CrashResult<>(Boolean.class, Boolean.TRUE));
        assertTrue(crash.collectionEnabled);
        assertFalse(crash.collectionPersistent);
    }
}
