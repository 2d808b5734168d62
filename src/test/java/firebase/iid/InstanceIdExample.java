/*
 * Sets up a fake Play services install so the legacy messenger client can reach RegisterService
 * in-process. It then asks for three tokens in turn and prints where each came from. The repeated
 * first sender shows the cache at work, because its task is already complete when it is returned.
 */
package firebase.iid;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;

import com.google.android.gms.iid.RegisterService;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * The instance-ID example (see README): asks FirebaseInstanceId for the tokens of two sender ids,
 * then again for the first, which the cache answers, and prints them. Google Play services is the
 * RegisterService stand-in, installed and bound as Robolectric allows. Not a test: the default
 * test run leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
public class InstanceIdExample {
    @Test
    public void tokens() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        PackageInfo gms = new PackageInfo();
        gms.packageName = "com.google.android.gms";
        gms.versionCode = 12451000;
        shadowOf(app.getPackageManager()).installPackage(gms);
        Intent register = new Intent("com.google.android.c2dm.intent.REGISTER").setPackage(gms.packageName);
        // Any bindService with this REGISTER intent now connects straight to the binder of this
        // one service instance.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(register,
                new ComponentName(gms.packageName, RegisterService.class.getName()),
                Robolectric.setupService(RegisterService.class).onBind(register));

        FirebaseInstanceId instanceId = new FirebaseInstanceId(app,
                new MessengerIpcClientLegacy(app, new IidRequestTransport(app)));
        for (String sender : new String[]{"1000001", "1000002", "1000001"}) {
            Task<TokenResult> task = instanceId.getInstanceId(sender, "FCM");
            // Read before the looper runs at all: a task that is already complete can only have
            // been answered from the cache.
            String from = task.isComplete() ? "cached" : "asked Google Play services";
            // No time limit here, so a request that is never answered keeps the loop going
            // forever.
            while (!task.isComplete()) {
                ShadowLooper.idleMainLooper();
                Thread.sleep(5);
            }
            System.out.println("sender " + sender + " (" + from + "): token " + task.getResult().token);
        }
    }
}
