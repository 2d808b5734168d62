/*
 * Holds a lazily created singleton and two static helpers. Each helper wraps a given intent in a
 * broadcast to FirebaseInstanceIdReceiver under the wrapped_intent extra. The action marks it as
 * either a messaging event or an instance ID event. The map, flag and queues are instance state
 * for other callers; these methods do not touch them.
 */
package firebase.iid;

import android.content.Context;
import android.content.Intent;
import android.support.annotation.VisibleForTesting;
import android.support.v4.util.SimpleArrayMap;

import com.google.firebase.iid.FirebaseInstanceIdReceiver;

import java.util.ArrayDeque;
import java.util.Queue;

import javax.annotation.concurrent.GuardedBy;

/**
 * Singleton that wraps intents and broadcasts them to {@link FirebaseInstanceIdReceiver}.
 */
public final class IpcDispatcher {

    public static IpcDispatcher instance;

    @GuardedBy("serviceClassNames")
    public final SimpleArrayMap<String, String> serviceClassNames = new SimpleArrayMap<>();

    /**
     * Boxed so that null can stand for a value not yet set.
     */
    public Boolean receiverEnabled = null;

    @VisibleForTesting public final Queue<Intent> messagingQueue = new ArrayDeque<>();
    @VisibleForTesting public final Queue<Intent> instanceIdQueue = new ArrayDeque<>();

    public static void sendMessagingEvent(Context context, Intent originalIntent) {
        Intent wrapperIntent = new Intent(context, FirebaseInstanceIdReceiver.class);
        wrapperIntent.setAction("com.google.firebase.MESSAGING_EVENT");
        // Both helpers use the same extra key, so only the action tells the two event kinds apart.
        wrapperIntent.putExtra("wrapped_intent", originalIntent);
        context.sendBroadcast(wrapperIntent);
    }

    public static void sendInstanceIdEvent(Context context, Intent originalIntent) {
        Intent intent = new Intent(context, FirebaseInstanceIdReceiver.class);
        intent.setAction("com.google.firebase.INSTANCE_ID_EVENT");
        intent.putExtra("wrapped_intent", originalIntent);
        context.sendBroadcast(intent);
    }

    /**
     * Synchronized so concurrent first calls still create just one instance.
     */
    public static synchronized IpcDispatcher getInstance() {
        if (instance == null) {
            instance = new IpcDispatcher();
        }
        return instance;
    }
}
