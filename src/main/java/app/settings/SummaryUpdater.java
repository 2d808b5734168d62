/*
 * A Runnable that writes sizeBytes, formatted by ImageUtils.formatSize, into the preference's
 * summary; Preference views must be updated on the UI thread.
 */
package app.settings;

import android.preference.Preference;

import app.filetask.ImageUtils;

public final class SummaryUpdater implements Runnable {
    public final Preference preference;
    public final long sizeBytes;

    public SummaryUpdater(final Preference preference, final long sizeBytes) {
        this.preference = preference;
        this.sizeBytes = sizeBytes;
    }

    @Override
    public void run() {
        this.preference.setSummary(ImageUtils.formatSize(this.sizeBytes));
    }
}
