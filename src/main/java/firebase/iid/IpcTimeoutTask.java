/*
 * Fails one pending request with error code 3 if it is still waiting when this runs, then drains
 * the connection.
 */
package firebase.iid;

public final class IpcTimeoutTask implements Runnable {
    public final PendingRequest request;
    public final IpcConnection connection;

    public IpcTimeoutTask(IpcConnection connection, PendingRequest request) {
        this.connection = connection;
        this.request = request;
    }

    @Override
    public void run() {
        int requestId = this.request.requestId;
        IpcConnection connection = this.connection;
        // Lookup and removal share the lock IpcResponseHandler uses, so only one of the two
        // completes a given request.
        synchronized (connection) {
            final PendingRequest pending = connection.requests.get(requestId);
            // Null means a reply already removed the request, so a timeout after a reply does
            // nothing.
            if (pending != null) {
                connection.requests.remove(requestId);
                pending.fail(new IpcException(3, "Timed out waiting for response"));
                connection.drain();
            }
        }
    }
}
