/*
 * Clears the pending entry for a sender and subtype once its request finishes, then passes the
 * same task on, so later steps see its result or failure and a new request for that key starts
 * afresh.
 */
package firebase.iid;

import android.util.Pair;

import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.Task;

/** Ends the de-duplication of a token request once it is answered. */
public class TokenContinuation implements Continuation<Object, Task<Object>> {
    private final RequestDeduplicator deduplicator;
    private final Pair<String, String> key;

    public TokenContinuation(RequestDeduplicator deduplicator, Pair<String, String> key) {
        this.deduplicator = deduplicator;
        this.key = key;
    }

    @Override
    public Task<Object> then(Task<Object> task) {
        // The HashMap is not synchronized, so removal locks the deduplicator.
        synchronized (deduplicator) {
            deduplicator.pendingTasks.remove(key);
        }
        return task;
    }
}
