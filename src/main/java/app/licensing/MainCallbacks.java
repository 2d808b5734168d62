/*
 * Only holds the nested Listener interface, whose single callback receives the licence result as a
 * boolean.
 */
package app.licensing;

/**
 * Where the licence check reports the server's verified answer.
 */
public class MainCallbacks {

    public interface Listener {
        /**
         * licensed is true only for an answer that passed every check of LicenseChecker.
         */
        void onLicenseChecked(boolean licensed);
    }
}
