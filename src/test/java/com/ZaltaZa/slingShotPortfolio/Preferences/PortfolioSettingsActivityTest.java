/*
 * Robolectric tests of the settings activity. Each test builds the activity with setup(), so its
 * preferences exist before findPreference is called. The first test changes the raw conversion
 * list and checks that the static Settings.conversionMode and the activity's result code follow.
 * The second fills a temporary cache folder, checks the cache entry's summary, confirms the clear
 * dialog and checks which files remain. write makes zero-filled files of an exact size so the
 * sizes can be summed, and waitForSummary polls because the summary changes only after queued work
 * has run.
 */
package com.ZaltaZa.slingShotPortfolio.Preferences;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.preference.ListPreference;
import android.preference.Preference;

import app.filetask.ImageUtils;
import app.settings.Settings;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class PortfolioSettingsActivityTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void rawConversionChoiceReachesSettingsAndAsksForReload() {
        PortfolioSettingsActivity activity = Robolectric.buildActivity(PortfolioSettingsActivity.class).setup().get();
        Settings.loadSettings(activity);
        // loadSettings gives balancedFullRaw before any change, so the later check shows that the
        // new mode came from the list preference.
        assertEquals(Settings.RawConversionMode.balancedFullRaw, Settings.conversionMode);

        ListPreference mode = (ListPreference) activity.findPreference("rawConversionOptions");
        mode.setValue("2");
        // Draining the main looper's queue lets any work posted by the change listener finish
        // before the checks.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(Settings.RawConversionMode.forcedFullRaw, Settings.conversionMode);
        assertEquals(PortfolioSettingsActivity.RESULT_RELOAD, shadowOf(activity).getResultCode());
    }

    @Test
    public void clearCacheDeletesThumbnailsKeepsMetadataAndUpdatesSize() throws Exception {
        ImageUtils.cacheDir = tmp.getRoot().getAbsolutePath();
        // Files go under cache/sdcard/DCIM inside the temporary root, which ImageUtils.cacheDir
        // now points at.
        File dir = new File(tmp.getRoot(), "cache/sdcard/DCIM");
        assertTrue(dir.mkdirs());
        File thumb = write(new File(dir, "IMG_1.jpg"), 1000);
        File hist = write(new File(dir, "hist_IMG_1.png"), 2000);
        File meta = write(new File(dir, "IMG_1.meta"), 300);
        File exif = write(new File(dir, "IMG_1.exif"), 400);

        PortfolioSettingsActivity activity = Robolectric.buildActivity(PortfolioSettingsActivity.class).setup().get();
        Preference cache = activity.findPreference("clearCache");
        // 3000 is the thumbnail (1000) plus the histogram image (2000); the 300-byte .meta and
        // 400-byte .exif files are not counted.
        waitForSummary(cache, ImageUtils.formatSize(3000));

        cache.getOnPreferenceClickListener().onPreferenceClick(cache);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitForSummary(cache, ImageUtils.formatSize(0));

        assertFalse(thumb.exists());
        assertFalse(hist.exists());
        assertTrue(meta.exists());
        assertTrue(exif.exists());
    }

    private static File write(File f, int size) throws Exception {
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(new byte[size]);
        }
        return f;
    }

    private static void waitForSummary(Preference pref, String expected) throws InterruptedException {
        // Up to 100 rounds of 50 ms each, about five seconds. String.valueOf turns a null summary
        // into "null", so the comparison never throws.
        for (int i = 0; i < 100 && !expected.equals(String.valueOf(pref.getSummary())); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(expected, String.valueOf(pref.getSummary()));
    }
}
