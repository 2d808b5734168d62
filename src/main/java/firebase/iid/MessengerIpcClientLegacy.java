/*
 * Sends instance ID requests to the com.google.android.gms package and blocks for replies.
 * sendMessage picks the path. At version 12000000 or above it uses the shared IpcClient connection
 * and falls back only on an unsupported reply; below that it calls sendWithRetry, which calls
 * sendRequest. sendRequest numbers each request and registers a completion source under that id.
 * It sends through a set messenger, or else by broadcast or service start, then waits;
 * handleResponse completes the source registered under a given id.
 */
package firebase.iid;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.support.v4.util.SimpleArrayMap;
import android.util.Log;

import com.google.android.gms.common.util.concurrent.NamedThreadFactory;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.android.gms.tasks.Tasks;

import app.util.AppUtils;

import java.io.IOException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.annotation.concurrent.GuardedBy;

/**
 * Sends requests to the GMS instance ID service and waits for the replies.
 */
public final class MessengerIpcClientLegacy {

    /**
     * Incremented under the class lock in sendRequest, so ids are unique across all instances.
     * Past Integer.MAX_VALUE it wraps to negative values, which still format as distinct strings.
     */
    public static int messageCounter = 0;

    /**
     * Created once under the class lock and then attached to every request as the app extra.
     */
    public static PendingIntent placeholderIntent;

    public final Context context;
    public final IidRequestTransport requestor;

    /**
     * Maps each message id to the source sendRequest waits on. Entries leave through
     * handleResponse or sendRequest's finally block.
     */
    @GuardedBy("responseCallbacks")
    public final SimpleArrayMap<String, TaskCompletionSource<Bundle>> responseCallbacks = new SimpleArrayMap<>();

    public MessengerProxy iidService;

    public Messenger messenger;

    public Messenger replyMessenger;

    public MessengerIpcClientLegacy(Context context, IidRequestTransport requestor) {
        this.context = context;
        this.requestor = requestor;
        // Replies are addressed to this messenger, whose handler runs on the main looper.
        this.replyMessenger = new Messenger(new ReplyHandler(this, Looper.getMainLooper()));
    }

    /**
     * A result that still holds a google.messenger key counts as unusable, so the request is sent
     * once more. If the second result holds it too, null is returned. Results without the key,
     * null included, pass through unchanged.
     */
    public final Bundle sendWithRetry(Bundle data) throws IOException {
        Bundle result = sendRequest(data);
        if (result != null && result.containsKey("google.messenger")) {
            result = sendRequest(data);
            if (result != null && result.containsKey("google.messenger")) {
                return null;
            }
        }
        return result;
    }

    /*
     * Sends a request and waits for the response
     *
     * @param data request data
     * @throws IOException
     */
    public final Bundle sendRequest(Bundle data) throws IOException {
        final String messageId;
        synchronized (MessengerIpcClientLegacy.class) {
            // The id is taken before the service check, so even a request that fails at once uses
            // up a number.
            messageId = Integer.toString(messageCounter++);
        }
        // Type 0 fails before any callback is registered, so nothing needs cleaning up.
        if (requestor.getServiceType() == 0) {
            throw new IOException("MISSING_INSTANCEID_SERVICE");
        }
        TaskCompletionSource<Bundle> source = new TaskCompletionSource<>();
        synchronized (responseCallbacks) {
            responseCallbacks.put(messageId, source);
        }

        Intent intent = new Intent();
        intent.setPackage("com.google.android.gms");
        // Type 2 uses the TOKEN_REQUEST action and broadcast delivery below; any other nonzero
        // type uses REGISTER and startService.
        if (requestor.getServiceType() == 2) {
            intent.setAction("com.google.iid.TOKEN_REQUEST");
        } else {
            intent.setAction("com.google.android.c2dm.intent.REGISTER");
        }
        // Caller data goes in first, so the app, kid and google.messenger extras set afterwards
        // overwrite any keys of the same name in data.
        intent.putExtras(data);
        Context context = this.context;
        synchronized (MessengerIpcClientLegacy.class) {
            if (placeholderIntent == null) {
                Intent launchIntent = new Intent();
                launchIntent.setPackage("com.google.example.invalidpackage");
                // Broadcast PendingIntent that identifies this app to the receiver
                placeholderIntent = PendingIntent.getBroadcast(context, 0, launchIntent, 0);
            }
            intent.putExtra("app", placeholderIntent);
        }
        // Carries the message id, built into a tag with |ID| and |.
        intent.putExtra(
                "kid",
                AppUtils.concat("|ID|", messageId, "|")
        );

        if (Log.isLoggable("FirebaseInstanceId", Log.DEBUG)) {
            String.valueOf(intent.getExtras()).length();
        }
        // Set last, so no key in data can replace the reply target.
        intent.putExtra("google.messenger", replyMessenger);

        // Falls back to a broadcast or service start when no messenger is bound or sending fails
        if (messenger != null || iidService != null) {
            // messenger takes precedence over iidService when both are set.
            Message message = Message.obtain();
            message.obj = intent;
            try {
                if (messenger != null) {
                    messenger.send(message);
                } else {
                    iidService.send(message);
                }
            } catch (RemoteException e) {
                Log.isLoggable("FirebaseInstanceId", Log.DEBUG);
                if (requestor.getServiceType() == 2) {
                    context.sendBroadcast(intent);
                } else {
                    context.startService(intent);
                }
            }
        } else {
            if (requestor.getServiceType() == 2) {
                context.sendBroadcast(intent);
            } else {
                context.startService(intent);
            }
        }

        try {
            // Waits up to 30 seconds. Interruption or timeout becomes IOException("TIMEOUT"); a
            // failed task is wrapped in an IOException.
            return Tasks.await(source.getTask(), 30000, TimeUnit.MILLISECONDS);
        } catch (InterruptedException | TimeoutException e) {
            throw new IOException("TIMEOUT");
        } catch (ExecutionException e) {
            throw new IOException(e);
        } finally {
            // Always removes the id, so a timed-out or failed request leaves no entry and a late
            // reply finds no callback.
            synchronized (responseCallbacks) {
                responseCallbacks.remove(messageId);
            }
        }
    }

    public final void handleResponse(String messageId, Bundle response) {
        synchronized (responseCallbacks) {
            // remove both looks up and clears the entry, so a second reply with the same id finds
            // nothing and is dropped.
            TaskCompletionSource<Bundle> source = responseCallbacks.remove(messageId);
            if (source == null) {
                String idText = String.valueOf(messageId);
                if (idText.length() != 0) {
                    "Missing callback for ".concat(idText);
                } else {
                    new String("Missing callback for ");
                }
            } else {
                source.setResult(response);
            }
        }
    }

    public final Bundle sendMessage(Bundle data) throws IOException {
        // At version 12000000 or above the request goes through the shared IpcClient; below that
        // it goes straight to sendWithRetry.
        if (requestor.getVersion() >= 12000000) {
            Context context = this.context;
            IpcClient client;
            synchronized (IpcClient.class) {
                // The shared client is created lazily under the class lock, with its own
                // single-thread scheduled executor.
                if (IpcClient.instance == null) {
                    ScheduledExecutorService service = Executors.newSingleThreadScheduledExecutor(
                            new NamedThreadFactory("MessengerIpcClient")
                    );
                    IpcClient.instance = new IpcClient(context, service);
                }
                client = IpcClient.instance;
            }
            int id;
            synchronized (client) {
                // Ids come from the client under its own lock and are separate from
                // messageCounter.
                id = client.nextId++;
            }
            PendingRequest<Bundle> request = new IpcBundleRequest(id, data);
            Task<Bundle> task;
            synchronized (client) {
                if (Log.isLoggable("MessengerIpcClient", Log.DEBUG)) {
                    String.valueOf(request).length();
                }

                IpcConnection connection = client.connection;
                // If the current connection refuses the request, a new IpcConnection replaces it
                // and takes the request.
                if (!connection.send(request)) {
                    client.connection = new IpcConnection(client, null);
                    client.connection.send(request);
                }
                task = request.completionSource.getTask();
            }
            Exception exception;
            try {
                // Waits with no time limit here.
                return Tasks.await(task);
            } catch (InterruptedException | ExecutionException e) {
                exception = e;
            }
            if (Log.isLoggable("FirebaseInstanceId", Log.DEBUG)) {
                String.valueOf(exception).length();
            }
            // Only error code 4, an unsupported reply, falls back to the sendWithRetry path. Any
            // other failure, such as a code 3 timeout, returns null.
            if (exception.getCause() instanceof IpcException && ((IpcException) exception.getCause()).errorCode == 4) {
                return sendWithRetry(data);
            } else {
                return null;
            }
        } else {
            return sendWithRetry(data);
        }
    }
}
