/*
 * Fetches an instance ID token for a sender and scope and completes taskSource with it. A stored
 * token that is not expired for the current version is returned at once. Otherwise a request goes
 * out through the instance's transport, and concurrent fetches for the same sender and subtype
 * share one pending task through the deduplicator. A TokenCompletionListener receives the shared
 * task's outcome on the instance's executor.
 */
package firebase.iid;

import android.util.Log;
import android.util.Pair;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.firebase.iid.FirebaseInstanceId;

public final class TokenFetchTask implements Runnable {

    public final FirebaseInstanceId instanceId;

    public final String senderId;

    public final String scope;

    public final TaskCompletionSource taskSource;

    public final String subtype;

    public TokenFetchTask(
            FirebaseInstanceId instanceId,
            String senderId,
            String scope,
            TaskCompletionSource taskSource,
            String subtype
    ) {
        this.instanceId = instanceId;
        this.senderId = senderId;
        this.scope = scope;
        this.taskSource = taskSource;
        this.subtype = subtype;
    }

    @Override
    public void run() {
        FirebaseInstanceId instanceId = this.instanceId;
        String senderId = this.senderId;
        String scope = this.scope;
        TaskCompletionSource taskSource = this.taskSource;
        String subtype = this.subtype;

        if (instanceId == null) {
            // Throws NullPointerException when no instance was given.
            throw null;
        }

        String iid = FirebaseInstanceId.getId();
        String token;
        TokenEntry entry =  FirebaseInstanceId.getStoredToken(
                senderId,
                scope
        );
        if (entry != null) {
            // Expiry is judged against metadata.currentVersion(); an expired entry falls through
            // to a new request.
            if (!entry.isExpired(instanceId.metadata.currentVersion())) {
                taskSource.setResult(new TokenResult(iid, entry.token));
                return;
            }
        }
        // The token taken from the old entry by extractToken goes to the transport with the
        // request.
        token = TokenEntry.extractToken(entry);


        Task task = null;
        RequestDeduplicator deduplicator = instanceId.deduplicator;
        // Lookup, creation and insertion happen under one lock, so concurrent fetches for the same
        // key start only one request.
        synchronized (deduplicator) {
            // Keyed by sender and subtype only; fetches that differ just in scope share one
            // request.
            Pair<String, String> requestDeduplicatorKey = new Pair<String, String>(senderId, subtype);
            task = deduplicator.pendingTasks.get(requestDeduplicatorKey);
            if (task != null) {
                if (Log.isLoggable("FirebaseInstanceId", Log.DEBUG)) {
                    String.valueOf(requestDeduplicatorKey).length();
                }
            } else {
                if (Log.isLoggable("FirebaseInstanceId", Log.DEBUG)) {
                    String.valueOf(requestDeduplicatorKey).length();
                }
                task = instanceId.transport.requestToken(
                        iid, token, senderId, subtype
                );
                // The continuation runs on the deduplicator's executor and receives the key.
                task = task.continueWithTask(
                        deduplicator.executor,
                        new TokenContinuation(
                                deduplicator, requestDeduplicatorKey
                        )
                );
                // The stored task is the continued one, so later callers for this key wait on it.
                deduplicator.pendingTasks.put(requestDeduplicatorKey, task);
            }
        }
        // Added outside the lock. Every caller, whether it started the request or joined one, gets
        // its own listener with its own taskSource.
        task.addOnCompleteListener(
                instanceId.executor,
                new TokenCompletionListener(
                        instanceId, senderId, subtype, taskSource, iid
                )
        );
    }
}
