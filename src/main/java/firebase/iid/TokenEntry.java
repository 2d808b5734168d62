/*
 * A token stamped with the app version and fetch time; isExpired tells when it must be fetched
 * again.
 */
package firebase.iid;

/** A cached token with the app version it was fetched for and when. */
public class TokenEntry {
    /**
     * Seven days: 7 × 24 × 60 × 60 × 1000 = 604,800,000 ms.
     */
    private static final long REFRESH_PERIOD_MS = 7L * 24 * 60 * 60 * 1000;
    public final String token;
    public final String appVersion;
    public final long timestamp;

    public TokenEntry(String token, String appVersion, long timestamp) {
        this.token = token;
        this.appVersion = appVersion;
        this.timestamp = timestamp;
    }

    public boolean isExpired(String currentVersion) {
        // Expired once older than the period or when fetched under another app version;
        // currentVersion must not be null.
        return System.currentTimeMillis() > timestamp + REFRESH_PERIOD_MS || !currentVersion.equals(appVersion);
    }

    public static String extractToken(TokenEntry entry) {
        return entry == null ? null : entry.token;
    }
}
