/*
 * Completes the caller's TaskCompletionSource from a finished token request. A failure is passed
 * on unchanged. A success is cached under the sender and subtype, stamped with the current app
 * version and time, and then returned together with the instance id.
 */
package firebase.iid;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.firebase.iid.FirebaseInstanceId;

/** Caches the token a request brought and answers the fetch with it, or with its failure. */
public class TokenCompletionListener implements OnCompleteListener<Object> {
    private final FirebaseInstanceId instanceId;
    private final String senderId;
    private final String subtype;
    private final TaskCompletionSource taskSource;
    private final String iid;

    public TokenCompletionListener(FirebaseInstanceId instanceId, String senderId, String subtype,
                                   TaskCompletionSource taskSource, String iid) {
        this.instanceId = instanceId;
        this.senderId = senderId;
        this.subtype = subtype;
        this.taskSource = taskSource;
        this.iid = iid;
    }

    @Override
    public void onComplete(Task<Object> task) {
        if (!task.isSuccessful()) {
            taskSource.setException(task.getException());
            return;
        }
        // The request's result must be a String token; any other type fails this cast.
        String token = (String) task.getResult();
        // The entry is cached before setResult, so it is already stored when anything waiting on
        // taskSource is told.
        FirebaseInstanceId.store(senderId, subtype,
                new TokenEntry(token, instanceId.metadata.currentVersion(), System.currentTimeMillis()));
        taskSource.setResult(new TokenResult(iid, token));
    }
}
