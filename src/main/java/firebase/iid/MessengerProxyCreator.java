/*
 * Parcelable creator that wraps the strong binder read from the parcel in a MessengerProxy. A null
 * binder gives null, and newArray makes MessengerProxy arrays.
 */
package firebase.iid;

import android.os.IBinder;
import android.os.Parcel;
import android.os.Parcelable;

public final class MessengerProxyCreator implements Parcelable.Creator {
    @Override
    public Object createFromParcel(Parcel parcel) {
        IBinder service = parcel.readStrongBinder();
        if (service != null) {
            return new MessengerProxy(service);
        } else {
            return null;
        }
    }

    @Override
    public Object[] newArray(int i) {
        return new MessengerProxy[i];
    }
}
