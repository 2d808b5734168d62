/*
 * Keeps app settings in static fields filled by loadSettings from the default shared preferences.
 * It also counts runs in a separate named preferences file.
 */
package app.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class Settings {
    public static RawConversionMode conversionMode = RawConversionMode.balancedFullRaw;
    public static boolean autoExportXmp;
    public static boolean unusedFlag;
    public static boolean conversionFlag;
    public static boolean pairRawJpeg;
    /** True while a library scan runs; only one runs at a time. */
    public static boolean backgroundTaskRunning;
    /**
     * Maps the stored RAW option to a mode, accepting both the older boolean "fullRawConversion"
     * and the newer string "rawConversionOptions".
     */
    public static RawConversionMode readConversionMode(final Context context) {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

        boolean isLegacyPref = false;
        try {
            // A ClassCastException means the key holds a boolean, so the older setting is present.
            prefs.getString("fullRawConversion", "");
        } catch (final ClassCastException ignored) {
            isLegacyPref = true;
        }

        boolean isNewPref = false;
        try {
            // A ClassCastException here means the newer option is stored as a string.
            prefs.getBoolean("rawConversionOptions", false);
        } catch (final ClassCastException ignored) {
            isNewPref = true;
        }

        // A missing option defaults to "1", which maps to balancedFullRaw.
        int conversionOption = Integer.parseInt(prefs.getString("rawConversionOptions", "1"));

        // The older flag is used only when the newer option is not stored as a string: true
        // becomes 1 and false becomes 0.
        if (isLegacyPref && !isNewPref) {
            final boolean legacyFlag = prefs.getBoolean("fullRawConversion", true);
            conversionOption = (legacyFlag ? 1 : 0);
        }

        // 0 gives embeddedJpeg and 2 gives forcedFullRaw; any other number, such as 1 or 5, gives
        // balancedFullRaw.
        return conversionOption != 0
                ? (conversionOption != 2 ? RawConversionMode.balancedFullRaw : RawConversionMode.forcedFullRaw)
                : RawConversionMode.embeddedJpeg;
    }

    public static void loadSettings(final Context context) {
        conversionMode = readConversionMode(context);
        autoExportXmp = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("autoExportXmp", false);
        pairRawJpeg = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("pairRawJpeg", false);
    }

    /**
     * Returns the stored count plus one and writes it back only when persist is true, so calls
     * without persist keep returning the same number. apply writes asynchronously.
     */
    public static int incrementRunNumber(final boolean persist, final Context context) {
        final SharedPreferences prefs = context.getSharedPreferences("com.ZaltaZa.slingShotPortfolio", 0);
        final int current = prefs.getInt("portfolioRunNumber", 0);
        final int next = current + 1;
        if (persist) {
            final SharedPreferences.Editor editor = prefs.edit();
            editor.putInt("portfolioRunNumber", next);
            editor.apply();
        }
        return next;
    }

    public enum RawConversionMode {
        embeddedJpeg,
        balancedFullRaw,
        forcedFullRaw
    }
}
