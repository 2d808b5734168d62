/*
 * Tests how FirebaseCrash loads its crash module and keeps it informed. One path starts by
 * launching PortfolioMain, which leaves behind the instance that getInstance returns. The others
 * build their own instance through CrashComponentFactory, with a container that supplies only the
 * FirebaseApp. Module loading is switched by the static zzo.moduleAvailable, which @After resets
 * so that a test turning it off cannot leak into the next. Foreground changes and collection flags
 * travel through crash.executor and listeners, so each check first waits on those.
 */
package firebase.crash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.ComponentCallbacks2;
import android.content.Context;

import com.ZaltaZa.slingShotPortfolio.PortfolioMain;
import com.google.android.gms.common.api.internal.BackgroundDetector;
import com.google.android.gms.internal.crash.zzo;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.firebase.crash.FirebaseCrash;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import firebase.crash.component.CrashComponentFactory;
import firebase.crash.internal.CrashResult;
import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;
import com.google.firebase.components.ComponentContainer;

@RunWith(RobolectricTestRunner.class)
public class CrashModuleTest {
    private final Context app = RuntimeEnvironment.getApplication();
    private final FirebaseApp container = new FirebaseApp(app, new FirebaseOptions("1:app-id", "api-key"));

    private FirebaseCrash newCrash() {
        return (FirebaseCrash) CrashComponentFactory.FACTORY.create(new ComponentContainer() {
            @Override
            public <T> T get(Class<T> type) {
                // Any other type asked for gets null, so the factory must need nothing but
                // FirebaseApp here.
                return type == FirebaseApp.class ? type.cast(container) : null;
            }
        });
    }

    @After
    public void restore() {
        zzo.moduleAvailable = true;
    }

    @Test
    public void launcherStartLoadsTheModuleWhichFollowsForeground() throws Exception {
        Robolectric.buildActivity(PortfolioMain.class).setup();
        FirebaseCrash crash = FirebaseCrash.getInstance();
        assertSame(app, crash.context);
        // The module is read straight after run returns, so this relies on run ending only once
        // initialisation has finished.
        new CrashInitWaiter(crash).run();
        zzo.Module module = (zzo.Module) crash.loadedModule.get();
        assertEquals(app.getPackageName(), module.options.appId);

        BackgroundDetector.getInstance().onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN);
        // An empty task, waited on for up to five seconds, acts as a barrier: the check after it
        // expects the queued foreground update to have run on the executor first.
        crash.executor.submit(() -> { }).get(5, TimeUnit.SECONDS);
        assertEquals("foreground:false", module.calls.get(module.calls.size() - 1));
        BackgroundDetector.getInstance().onActivityResumed(null);
        crash.executor.submit(() -> { }).get(5, TimeUnit.SECONDS);
        assertEquals("foreground:true", module.calls.get(module.calls.size() - 1));
    }

    @Test
    public void missingModuleReportsNoModule() throws Exception {
        zzo.moduleAvailable = false;
        FirebaseCrash crash = newCrash();
        new CrashInitWaiter(crash).run();
        // A missing module still releases initLatch (count 0), so code waiting on initialisation
        // does not block.
        assertTrue(crash.isModuleMissing());
        assertEquals(0, crash.initLatch.getCount());
    }

    @Test
    public void collectionFlagIsApplied() {
        FirebaseCrash crash = newCrash();
        TaskCompletionSource<Void> change = new TaskCompletionSource<>();
        change.getTask().addOnSuccessListener(new CrashEnableListener(crash, false, true));
        change.setResult(null);
        // The success listener is delivered through the main looper, hence the idle before the
        // flags are read.
        ShadowLooper.idleMainLooper();
        assertFalse(crash.collectionEnabled);
        assertTrue(crash.collectionPersistent);

        // An event carrying TRUE turns collection on and, unlike the listener above, leaves it not
        // persistent.
        new CrashEventListener(crash).onEvent(new CrashResult<>(Boolean.class, Boolean.TRUE));
        assertTrue(crash.collectionEnabled);
        assertFalse(crash.collectionPersistent);
    }
}
