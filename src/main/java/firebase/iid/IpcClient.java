/*
 * Holder for the state shared by requests to Google Play services: the context, a scheduler for
 * timeouts, a counter for request ids and the single connection that carries them.
 */
package firebase.iid;

import android.content.Context;

import java.util.concurrent.ScheduledExecutorService;

/** The shared messenger client to Google Play services: its id counter and connection. */
public class IpcClient {
    public static IpcClient instance;
    public final Context context;
    public final ScheduledExecutorService scheduler;
    public int nextId;
    public IpcConnection connection;

    public IpcClient(Context context, ScheduledExecutorService scheduler) {
        // Keeps the application context, so the client does not hold on to the context that
        // created it.
        this.context = context.getApplicationContext();
        this.scheduler = scheduler;
        this.connection = new IpcConnection(this, null);
    }
}
