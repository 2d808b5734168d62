/*
 * Parcelable wrapper around the binder of a Google Play services messenger, so it can be written
 * into a parcel and used to send messages to that service.
 */
package firebase.iid;

import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

/** A messenger to Google Play services' instance-ID service, as handed over in a reply. */
public class MessengerProxy implements Parcelable {
    public static final Parcelable.Creator CREATOR = new MessengerProxyCreator();
    private final IBinder binder;

    public MessengerProxy(IBinder binder) {
        this.binder = binder;
    }

    public void send(Message message) throws RemoteException {
        // A new Messenger is wrapped around the same binder on each send.
        new Messenger(binder).send(message);
    }

    @Override
    public int describeContents() {
        // No file descriptors are carried, only a binder.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // Only the binder is written; the flags are ignored.
        out.writeStrongBinder(binder);
    }
}
