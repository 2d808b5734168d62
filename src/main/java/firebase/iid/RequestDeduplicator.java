/*
 * Maps each sender and subtype pair to its in-flight token task; TokenContinuation removes entries
 * under this object's lock, so other access must lock it too.
 */
package firebase.iid;

import android.util.Pair;

import com.google.android.gms.tasks.Task;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executor;

/** The token requests under way, one per sender and subtype. */
public class RequestDeduplicator {
    public final Map<Pair<String, String>, Task> pendingTasks = new HashMap<>();
    public final Executor executor;

    public RequestDeduplicator(Executor executor) {
        this.executor = executor;
    }
}
