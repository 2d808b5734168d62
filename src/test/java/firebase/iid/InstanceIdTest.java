package firebase.iid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;

import com.google.android.gms.iid.RegisterService;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdReceiver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class InstanceIdTest {
    private final Context app = RuntimeEnvironment.getApplication();

    /** Google Play services as the legacy client sees it: the stand-in's messenger. */
    private MessengerIpcClientLegacy clientWithServices() {
        // getServiceType and getVersion are overridden with fixed answers instead of whatever the
        // base transport works out.
        MessengerIpcClientLegacy client = new MessengerIpcClientLegacy(app, new IidRequestTransport(app) {
            @Override public int getServiceType() { return 1; }
            @Override public int getVersion() { return 11000000; }
        });
        client.messenger = new Messenger(Robolectric.setupService(RegisterService.class).onBind(null));
        return client;
    }

    private static Object await(Task<?> task) throws Exception {
        // Ten-second deadline. A task still running then is not successful, so it also ends in
        // ExecutionException, with a null cause.
        long end = System.currentTimeMillis() + 10000;
        while (!task.isComplete() && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(5);
        }
        if (!task.isSuccessful()) throw new ExecutionException(task.getException());
        return task.getResult();
    }

    @Test
    public void cachedTokenIsReturnedWithoutRequest() throws Exception {
        FirebaseInstanceId iid = new FirebaseInstanceId(app, clientWithServices());
        int sent = MessengerIpcClientLegacy.messageCounter;
        // Stored under the current version and the present time, which the fetch accepts, so no
        // message is sent.
        FirebaseInstanceId.store("cached-sender", "FCM", new TokenEntry("cached", iid.metadata.currentVersion(), System.currentTimeMillis()));
        TaskCompletionSource<TokenResult> fetch = new TaskCompletionSource<>();
        new TokenFetchTask(iid, "cached-sender", "FCM", fetch, "FCM").run();
        assertEquals("cached", ((TokenResult) await(fetch.getTask())).token);
        assertEquals(sent, MessengerIpcClientLegacy.messageCounter);
    }

    @Test
    public void concurrentFetchesSendOneRequest() throws Exception {
        FirebaseInstanceId iid = new FirebaseInstanceId(app, clientWithServices());
        int sent = MessengerIpcClientLegacy.messageCounter;
        String token = FirebaseInstanceId.getId() + ":sender";
        TaskCompletionSource<TokenResult> first = new TaskCompletionSource<>();
        TaskCompletionSource<TokenResult> second = new TaskCompletionSource<>();
        // Both fetches start before either is awaited. The count rising by only one shows that the
        // second joined the request already in flight.
        new TokenFetchTask(iid, "sender", "FCM", first, "FCM").run();
        new TokenFetchTask(iid, "sender", "FCM", second, "FCM").run();
        assertEquals(token, ((TokenResult) await(first.getTask())).token);
        assertEquals(token, ((TokenResult) await(second.getTask())).token);
        assertEquals(sent + 1, MessengerIpcClientLegacy.messageCounter);
        // The answer is also written to the store, under the same sender and scope.
        assertEquals(token, FirebaseInstanceId.getStoredToken("sender", "FCM").token);
    }

    @Test
    public void sharedClientRepliesAndTimesOut() throws Exception {
        IpcClient client = new IpcClient(app, Executors.newSingleThreadScheduledExecutor());
        IpcConnection connection = client.connection;
        // The requests carry ids 1 and 2, and connection.requests keeps them until a reply or a
        // timeout removes them.
        IpcBundleRequest answered = new IpcBundleRequest(1, new Bundle());
        IpcBundleRequest unanswered = new IpcBundleRequest(2, new Bundle());
        connection.send(answered);
        connection.send(unanswered);

        Message reply = Message.obtain();
        // arg1 names the request id, so this reply completes answered with the bundle found under
        // "data".
        reply.arg1 = 1;
        Bundle data = new Bundle();
        data.putString("registration_id", "abc");
        reply.getData().putBundle("data", data);
        new IpcResponseHandler(connection).handleMessage(reply);
        assertEquals("abc", ((Bundle) await(answered.completionSource.getTask())).getString("registration_id"));

        // Running the timeout directly fails unanswered with error code 3. An empty requests map
        // shows that both ids are gone.
        new IpcTimeoutTask(connection, unanswered).run();
        Exception failure = unanswered.completionSource.getTask().getException();
        assertEquals(3, ((IpcException) failure).errorCode);
        assertEquals(0, connection.requests.size());
    }

    @Test
    public void connectivityReceiverReschedulesOnce() {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The connected network is kept so it can be restored after simulating none.
        android.net.NetworkInfo connected = cm.getActiveNetworkInfo();
        AtomicInteger syncs = new AtomicInteger();
        shadowOf(cm).setActiveNetworkInfo(null);
        new ReceiverHost(app, syncs::incrementAndGet).run();
        assertEquals(0, syncs.get());

        shadowOf(cm).setActiveNetworkInfo(connected);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        ShadowLooper.idleMainLooper();
        // A second broadcast with the network still up must not sync again.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        ShadowLooper.idleMainLooper();
        assertEquals(1, syncs.get());
    }

    @Test
    public void dispatcherWrapsEventForReceiver() {
        Intent event = new Intent("com.google.android.c2dm.intent.RECEIVE");
        IpcDispatcher.sendInstanceIdEvent(app, event);
        ShadowLooper.idleMainLooper();
        // received is a static list that other tests may fill, so only its last entry is checked.
        Intent delivered = FirebaseInstanceIdReceiver.received.get(FirebaseInstanceIdReceiver.received.size() - 1);
        assertEquals("com.google.firebase.INSTANCE_ID_EVENT", delivered.getAction());
        // The original intent rides inside under "wrapped_intent".
        assertEquals(event.getAction(), ((Intent) delivered.getParcelableExtra("wrapped_intent")).getAction());
        assertSame(IpcDispatcher.getInstance(), IpcDispatcher.getInstance());
    }
}
