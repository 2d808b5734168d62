/*
 * On a dialog click, shows a loading dialog and deletes the cache folder on a background thread.
 * It then starts a CacheSizeThread to refresh the preference and dismisses the dialog on the UI
 * thread.
 */
package app.settings;

import android.app.Activity;
import android.content.res.Resources;
import android.preference.Preference;

import app.main.XmpUtils;
import app.dialog.LoadingDialog;
import app.filetask.ImageUtils;

import com.ZaltaZa.slingShotPortfolio.R;

public final class ClearCacheListener implements android.content.DialogInterface.OnClickListener {
    public final Activity activity;
    public final Resources resources;
    public final Preference preference;

    public ClearCacheListener(final Activity activity, final Resources resources, final Preference preference) {
        this.activity = activity;
        this.resources = resources;
        this.preference = preference;
    }

    public void onClick(final android.content.DialogInterface dialogInterface, final int which) {
        final LoadingDialog loadingDialog = new LoadingDialog(this.activity, this.resources.getString(R.string.settings_clearcache_message));
        loadingDialog.show();
        new Thread() {
            @Override
            public void run() {
                final String cachePath = (ImageUtils.cacheDir + "/cache");
                final String cachePathWithSlash = (cachePath + "/");
                XmpUtils.deleteRecursive(cachePathWithSlash);
                // The recount starts only after the delete returns, so it measures the emptied
                // folder. It runs alongside the dismissal.
                new CacheSizeThread(ClearCacheListener.this.activity, ClearCacheListener.this.preference).start();
                // The dismissal is posted to the UI thread because dialogs may be touched only
                // there.
                ClearCacheListener.this.activity.runOnUiThread(new Runnable() {
                    public void run() {
                        loadingDialog.dismiss();
                    }
                });
            }
        }.start();
    }
}
