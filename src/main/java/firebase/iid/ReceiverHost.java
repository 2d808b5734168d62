/*
 * Runs a task that needs the network only when a connection is active; otherwise it registers a
 * connectivity receiver holding this host and returns without running the task.
 */
package firebase.iid;

import android.content.Context;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * A sync that needs the network: it runs its work when the network is up, else it waits for a
 * connectivity change ({@link IpcReceiver}) and is scheduled again then.
 */
public class ReceiverHost implements Runnable {
    private final Context context;
    private final Runnable work;

    public ReceiverHost(Context context, Runnable work) {
        // The application context is kept, so neither the host nor a receiver it registers holds a
        // shorter-lived context such as an activity.
        this.context = context.getApplicationContext();
        this.work = work;
    }

    public boolean isReady() {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // No ConnectivityManager or no active network both count as not ready.
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public Context getContext() {
        return context;
    }

    @Override
    public void run() {
        if (!isReady()) {
            // Each run that finds no connection registers a fresh receiver.
            context.registerReceiver(new IpcReceiver(this), new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
            return;
        }
        work.run();
    }
}
