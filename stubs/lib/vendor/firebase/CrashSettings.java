// Stand-in for the Firebase app options of firebase-common (not served): the two identifying
// strings handed to the crash module.
package lib.vendor.firebase;

public class CrashSettings {
    public final String context;
    public final String enabled;

    public CrashSettings(String context, String enabled) {
        this.context = context;
        this.enabled = enabled;
    }
}
