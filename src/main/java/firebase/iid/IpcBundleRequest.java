/*
 * Pending request with a Bundle result that passes the fixed value 1 to PendingRequest.
 */
package firebase.iid;

import android.os.Bundle;

public final class IpcBundleRequest extends PendingRequest<Bundle> {
    public IpcBundleRequest(int requestId, Bundle data) {
        super(requestId, 1, data);
    }
}
