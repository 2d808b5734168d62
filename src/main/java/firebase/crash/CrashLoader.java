/*
 * Callable that returns the crash module, or null when the zzs.zzap flag is off or loading throws
 * zzp. A zzp is first written to the dropbox, so callers get null instead of an exception for that
 * failure.
 */
package firebase.crash;

import com.google.android.gms.common.util.CrashUtils;
import com.google.android.gms.internal.crash.zzm;
import com.google.android.gms.internal.crash.zzo;
import com.google.android.gms.internal.crash.zzp;
import com.google.android.gms.internal.crash.zzs;

import java.util.concurrent.Callable;

/**
 * Task for loading the dynamite crash module
 */
public final class CrashLoader implements Callable {

    public final CrashContext context;

    public CrashLoader(CrashContext context) {
        this.context = context;
    }

    @Override
    public Object call() throws Exception {
        CrashContext context = this.context;

        zzm module = null;

        // Initializes zzs with the app context before its flag is read.
        zzs.initialize(context.appContext);
        if (zzs.zzap.get().booleanValue()) {
            try {
                zzo.zzl().init(context.appContext);
                module = zzo.zzl().zzm();
                String.valueOf(zzo.zzl()).length();
            } catch (zzp e) {
                CrashUtils.addDynamiteErrorToDropBox(context.appContext, e);
            }
        }
        // Null reaches the caller as a normal result, not as an exception.
        return module;
    }

}
