package firebase.crash.internal;

import com.google.android.gms.common.annotation.KeepForSdk;

/**
 * Crash marker
 */
@KeepForSdk
public interface CrashMarker {

}
