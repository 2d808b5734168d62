/*
 * Broadcast receiver that ignores broadcasts until its host reports ready. It then schedules the
 * host at once through FirebaseInstanceId, unregisters itself and drops the host.
 */
package firebase.iid;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.util.VisibleForTesting;
import com.google.firebase.iid.FirebaseInstanceId;

import javax.annotation.Nullable;

@VisibleForTesting
public final class IpcReceiver extends BroadcastReceiver {

    @Nullable
    public ReceiverHost owner;

    public IpcReceiver(ReceiverHost owner) {
        this.owner = owner;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        ReceiverHost owner = this.owner;
        // After the first ready broadcast the host is null, so later broadcasts do nothing.
        if (owner == null) {
            return;
        }

        if (owner.isReady()) {
            FirebaseInstanceId.isDebugLogEnabled();
            FirebaseInstanceId.schedule(this.owner, 0L);
            // Unregisters before the field is cleared, because the host's context is needed to do
            // it.
            this.owner.getContext().unregisterReceiver(this);
            this.owner = null;
        }
    }
}
