/*
 * Carries pending requests to Google Play services over a bound messenger service. send records a
 * request, starts its timeout and either sends at once or starts a bind. onServiceConnected then
 * drains the queue, and replies arrive on the main looper through the response handler. Any send
 * or bind failure or a disconnect fails every pending request and marks the connection as failed
 * for good.
 */
package firebase.iid;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.SparseArray;

import java.util.ArrayDeque;
import java.util.Queue;
import java.util.concurrent.TimeUnit;

/**
 * A connection to Google Play services' messenger service: requests wait in {@link #requests}
 * until their reply ({@link IpcResponseHandler}) or their timeout ({@link IpcTimeoutTask}).
 */
public class IpcConnection implements ServiceConnection {
    public final IpcClient client;
    /**
     * Requests by id until they are answered, time out or fail; drain unbinds once this is empty.
     */
    public final SparseArray<PendingRequest<?>> requests = new SparseArray<>();
    /**
     * Requests not yet handed to the service, in the order they were sent.
     */
    private final Queue<PendingRequest<?>> unsent = new ArrayDeque<>();
    private final Messenger replyTo;
    private Messenger service;
    /**
     * True from a successful bindService call until drain unbinds.
     */
    private boolean binding;
    private boolean failed;

    public IpcConnection(IpcClient client, Object unused) {
        this.client = client;
        // Replies come back through this messenger, and IpcResponseHandler handles them on the
        // main thread.
        this.replyTo = new Messenger(new Handler(Looper.getMainLooper(), new IpcResponseHandler(this)));
    }

    /** Queues the request; false when this connection can no longer carry requests. */
    public synchronized boolean send(PendingRequest<?> request) {
        // failed is never reset, so after a failure every later request is refused.
        if (failed) return false;
        requests.put(request.requestId, request);
        unsent.add(request);
        // Each request gets its own 30-second timeout, scheduled whether or not it can be sent
        // yet.
        client.scheduler.schedule(new IpcTimeoutTask(this, request), 30, TimeUnit.SECONDS);
        if (service != null) {
            drain();
        } else if (!binding) {
            Intent intent = new Intent("com.google.android.c2dm.intent.REGISTER").setPackage("com.google.android.gms");
            binding = client.context.bindService(intent, this, Context.BIND_AUTO_CREATE);
            // A refused bind fails every pending request, this one included, through its
            // completion source; true is still returned.
            if (!binding) failAll(new IpcException(0, "Unable to bind to service"));
        }
        return true;
    }

    /** Sends what waits, and lets the service go once nothing is pending. */
    public synchronized void drain() {
        while (service != null && !unsent.isEmpty()) {
            PendingRequest<?> request = unsent.poll();
            Message message = Message.obtain();
            message.what = request.what;
            message.arg1 = request.requestId;
            message.replyTo = replyTo;
            message.getData().putBundle("data", request.data);
            try {
                service.send(message);
            } catch (RemoteException e) {
                // failAll also empties the unsent queue, which ends the loop.
                failAll(new IpcException(2, e.getMessage()));
            }
        }
        // Unbinds as soon as nothing is pending, including right after a send failure.
        if (binding && requests.size() == 0) {
            binding = false;
            service = null;
            client.context.unbindService(this);
        }
    }

    private void failAll(IpcException e) {
        // Every pending request's task gets the exception before both collections are cleared.
        failed = true;
        for (int i = 0; i < requests.size(); i++) requests.valueAt(i).fail(e);
        requests.clear();
        unsent.clear();
    }

    @Override
    public synchronized void onServiceConnected(ComponentName name, IBinder binder) {
        service = new Messenger(binder);
        drain();
    }

    @Override
    public synchronized void onServiceDisconnected(ComponentName name) {
        // A dropped service fails everything pending and closes this connection for good.
        service = null;
        failAll(new IpcException(2, "Service disconnected"));
    }
}
