/*
 * Handles reply messages for an IpcConnection. arg1 selects the pending request, which is removed
 * from the connection. The request is then failed with code 4 if the reply is marked unsupported,
 * or completed with the reply's data bundle.
 */
package firebase.iid;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

public final class IpcResponseHandler implements Handler.Callback {
    public final IpcConnection connection;

    public IpcResponseHandler(IpcConnection connection) {
        this.connection = connection;
    }

    @Override
    public boolean handleMessage(Message message) {
        IpcConnection connection = this.connection;
        if (connection == null) {
            // Throws NullPointerException when no connection was given.
            throw null;
        }
        int requestId = message.arg1;
        Log.isLoggable("MessengerIpcClient", Log.DEBUG);
        PendingRequest request;
        synchronized (connection) {
            request = connection.requests.get(requestId);
            if (request == null) {
                // A reply whose request was already removed, for example by IpcTimeoutTask, is
                // consumed and ignored.
                return true;
            }
            connection.requests.remove(requestId);
            // Removal and drain happen under the connection lock; the request is completed only
            // after leaving it.
            connection.drain();
        }
        Bundle data = message.getData();
        if (data.getBoolean("unsupported", false)) {
            request.fail(new IpcException(4, "Not supported by GmsCore"));
            return true;
        }
        // Every request that reaches this point must be an IpcBundleRequest.
        IpcBundleRequest bundleRequest = (IpcBundleRequest) request;
        Bundle bundle = data.getBundle("data");
        if (bundle == null) {
            // A missing data bundle completes the request with an empty Bundle rather than null.
            bundle = Bundle.EMPTY;
        }
        if (Log.isLoggable("MessengerIpcClient", Log.DEBUG)) {
            String.valueOf(bundleRequest).length();
            String.valueOf(bundle).length();
        }
        bundleRequest.completionSource.setResult(bundle);
        return true;
    }
}
