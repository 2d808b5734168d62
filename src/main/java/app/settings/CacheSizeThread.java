/*
 * Runs XmpUtils.calcTotalSize off the UI thread for the cache folder, cacheDir plus "/cache/",
 * handing it the preference and a starting total of 0.
 */
package app.settings;

import android.app.Activity;
import android.preference.Preference;

import app.main.XmpUtils;
import app.filetask.ImageUtils;

public final class CacheSizeThread extends Thread {
    public final Activity activity;
    public final Preference preference;

    public CacheSizeThread(final Activity activity, final Preference preference) {
        super();
        this.activity = activity;
        this.preference = preference;
    }

    @Override
    public void run() {
        final String cachePath = (ImageUtils.cacheDir + "/cache");
        final String cachePathWithSlash = (cachePath + "/");
        XmpUtils.calcTotalSize(this.activity, cachePathWithSlash, this.preference, 0L);
    }
}
