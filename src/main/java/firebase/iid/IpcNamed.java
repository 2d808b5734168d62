/*
 * Interface for objects that report a non-null name.
 */
package firebase.iid;

import android.support.annotation.NonNull;

public interface IpcNamed {
    @NonNull
    String getName();
}
