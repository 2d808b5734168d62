/*
 * Base for one request to Google Play services: its id, message code and data, plus the task that
 * its reply or failure completes.
 */
package firebase.iid;

import android.os.Bundle;

import com.google.android.gms.tasks.TaskCompletionSource;

/** A request to Google Play services that waits for its reply. */
public abstract class PendingRequest<T> {
    /**
     * Key in the connection's pending map and sent as arg1, so a reply can be matched to its
     * request.
     */
    public final int requestId;
    public final int what;
    public final Bundle data;
    public final TaskCompletionSource<T> completionSource = new TaskCompletionSource<>();

    public PendingRequest(int requestId, int what, Bundle data) {
        this.requestId = requestId;
        this.what = what;
        this.data = data;
    }

    public void fail(IpcException e) {
        // Completes the request's task with the exception.
        completionSource.setException(e);
    }
}
