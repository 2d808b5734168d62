/*
 * Shows the preference screen loaded from R.xml.preferences and keeps the app settings in step
 * with it. Any preference change while the screen is resumed reloads them through
 * Settings.loadSettings. A change to the RAW mode or the pairing key also records RESULT_RELOAD
 * for the caller. The cache entry gets its summary from a background size count, and a click on it
 * opens a confirmation dialog whose OK button hands the preference to ClearCacheListener.
 */
package com.ZaltaZa.slingShotPortfolio.Preferences;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

import com.ZaltaZa.slingShotPortfolio.R;

import app.settings.ClearCacheListener;
import app.settings.CacheSizeThread;
import app.settings.NoOpClickListener;
import app.settings.Settings;

/**
 * The settings screen, started for result (request 3). A change of a setting that alters what
 * the viewer and the grids show sets result 4, which asks the caller to reload.
 */
public class PortfolioSettingsActivity extends PreferenceActivity
        implements SharedPreferences.OnSharedPreferenceChangeListener, Preference.OnPreferenceClickListener {

    /** Result code telling the caller to reload its images. */
    public static final int RESULT_RELOAD = 4;

    /** The cache preference: its summary shows the cache size, a click offers to clear it. */
    public Preference cachePref;

    @Override
    @SuppressWarnings("deprecation")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Show the mode in effect: without the list value the legacy boolean still decides it,
        // so store it before the list preference would store its default.
        if (!prefs.contains("rawConversionOptions")) {
            // The mode is stored as its ordinal in string form, the form the list preference reads
            // and writes. apply updates the in-memory map at once, so the preferences inflated
            // below already see the value.
            prefs.edit().putString("rawConversionOptions",
                    String.valueOf(Settings.readConversionMode(this).ordinal())).apply();
        }
        addPreferencesFromResource(R.xml.preferences);

        // findPreference returns null when the XML has no "clearCache" key, so the next line needs
        // that key to exist.
        cachePref = findPreference("clearCache");
        cachePref.setOnPreferenceClickListener(this);
        // the size is summed on a worker thread; the summary is updated as it goes
        new CacheSizeThread(this, cachePref).start();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Paired with onPause, so the listener hears only changes made while this screen is in
        // front.
        PreferenceManager.getDefaultSharedPreferences(this).registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    protected void onPause() {
        PreferenceManager.getDefaultSharedPreferences(this).unregisterOnSharedPreferenceChangeListener(this);
        super.onPause();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
        // Every key reloads the settings, including keys that leave RESULT_RELOAD unset.
        Settings.loadSettings(this);
        // the RAW mode changes how RAW images are decoded, the pairing which files are shown
        if ("rawConversionOptions".equals(key) || "pairRawJpeg".equals(key)) {
            // setResult only records the code, and the caller receives it when this activity
            // finishes. Once set, it stays set for the rest of the session.
            setResult(RESULT_RELOAD);
        }
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        new AlertDialog.Builder(this)
                .setTitle(R.string.settings_clearcache_title)
                .setMessage(R.string.settings_clearcache_confirm)
                .setPositiveButton(R.string.dialog_ok_button, new ClearCacheListener(this, getResources(), preference))
                .setNegativeButton(R.string.dialog_cancel_button, new NoOpClickListener())
                .show();
        // Returning true marks the click as handled.
        return true;
    }
}
