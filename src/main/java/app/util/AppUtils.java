package app.util;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.io.File;

/** Small helpers shared by every part of the app. */
public class AppUtils {

    /** Sends one analytics event with the given category, action and label. */
    public static void sendEvent(String category, String action, String label, Tracker tracker) {
        tracker.send(new HitBuilders.EventBuilder()
                .setCategory(category)
                .setAction(action)
                .setLabel(label)
                .build());
    }

    public static boolean fileExists(String path) {
        return path != null && new File(path).exists();
    }

    /** Joins the text of every part, in order. */
    public static String concat(Object... parts) {
        return newBuilder(parts).toString();
    }

    /** A builder that starts with the text of every part, in order. */
    public static StringBuilder newBuilder(Object... parts) {
        StringBuilder sb = new StringBuilder();
        for (Object part : parts) sb.append(part);
        return sb;
    }

    public static String ensureSuffix(String s, String suffix) {
        return s.endsWith(suffix) ? s : s + suffix;
    }
}
