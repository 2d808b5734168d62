/*
 * Loads a cached or newly created preview bitmap for one path on a background thread and shows it
 * in a TouchImageView. A progress bar appears only if loading takes over two seconds. The view and
 * bar are held weakly, so the task does not keep them alive. onPreExecute starts the timer, and
 * doInBackground builds the bitmap and an optional watermark. onPostExecute sets the image or a
 * broken-file icon, hides the bar, and notifies the listener when a raw file had no cache.
 */
package app.filetask;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.CountDownTimer;
import android.view.View;
import android.widget.ProgressBar;

import com.ZaltaZa.slingShotPortfolio.R;
import com.ZaltaZa.slingShotPortfolio.Widgets.TouchImageView;

import java.io.File;
import java.lang.ref.WeakReference;

/** Task to load image from SD/SMB into ImageView */

public class ImageLoadTask extends AsyncTask<String, Integer, Bitmap> {

    public interface ImageLoadListener {
        void onLoadComplete();
    }

    public final WeakReference<TouchImageView>  imageRef;
    public final WeakReference<ProgressBar>     progressRef;
    public boolean thumbnail = false;
    /**
     * True when the cache file checked in doInBackground was absent for a raw file; only then is
     * the listener called.
     */
    public boolean wasMissing = false;
    public ImageLoadListener listener;
    public Context context = null;
    /**
     * Set on the UI thread when loading ends, so the delayed timer leaves the bar hidden.
     */
    public boolean done = false;
    public boolean noWatermark = false;
    /**
     * Stays false only when the view was already gone before loading, and then onPostExecute
     * changes nothing but done.
     */
    public boolean success = false;


    public ImageLoadTask(Context context, TouchImageView image, ProgressBar progress, boolean thumbnail, boolean noWatermark) {
        this.imageRef = new WeakReference<TouchImageView>(image);
        this.progressRef = new WeakReference<ProgressBar>(progress);
        this.thumbnail = thumbnail;
        this.context = context;
        this.noWatermark = noWatermark;
        // context must implement ImageLoadListener, since the cast throws otherwise.
        this.listener = (ImageLoadListener)context;
    }

    @Override
    public Bitmap doInBackground(String... params) {
        Bitmap result = null;
        if (this.imageRef != null) {
            TouchImageView image = this.imageRef.get();
            if (image == null) {
                return result;
            }
        }

        String fullPath = params[0];
        try {
            // Check if the cached version is missing
            String checkPath = thumbnail ? ImageUtils.getHdPath(fullPath) : ImageUtils.getThumbPath(fullPath, false);
            File thumbFile = new File(checkPath);
            wasMissing = !thumbFile.exists() && ImageUtils.isRawFile(fullPath);
            Bitmap loaded = ImageUtils.getOrCreateThumbnail(fullPath, thumbnail);
            if (!noWatermark && loaded != null) {
                Bitmap watermark = BitmapFactory.decodeResource(context.getResources(), R.drawable.watermark);
                loaded = ImageUtils.addWatermark(loaded, watermark);
            }
            success = true;
            result = loaded;
        }
        catch (Exception e) {
            e.toString();
            // A failure still counts as handled, so the view shows the broken-file icon instead of
            // staying empty.
            success = true;
        }
        return result;
    }

    @Override
    public void onPostExecute(Bitmap image) {
        done = true;
        if (success) {
            if (imageRef != null) {
                TouchImageView imgView = this.imageRef.get();
                if (imgView != null) {
                    if (image != null) {
                        imgView.setImageBitmap(image);
                    }
                    else {
                        imgView.setImageResource(R.drawable.file_broken);
                    }
                }
            }
            if (progressRef != null) {
                // Hide progress bar
                ProgressBar progressBar = this.progressRef.get();
                if (progressBar != null) {
                    progressBar.setVisibility(View.GONE);
                }
            }
            if (wasMissing && (listener != null)) {
                listener.onLoadComplete();
            }
        }
    }

    @Override
    public void onPreExecute() {
        super.onPreExecute();
        if (progressRef != null) {
            final ProgressBar progressBar = progressRef.get();
            if (!done && progressBar != null) {
                // One 2000 ms period with no ticks: onFinish shows the bar two seconds after start
                // unless onPostExecute has already run. Both run on the UI thread, so done needs
                // no locking.
                new CountDownTimer(2000, 2000) {

                    public void onTick(long millisUntilFinished) {
                    }

                    public void onFinish() {
                        if (!done) {
                            progressBar.setVisibility(View.VISIBLE);
                        }
                    }
                }.start();
            }
        }
    }
}
