/*
 * Background task that writes each source image in a list to outputDir as a new file with the
 * format's extension. It either copies or re-encodes each image, copies its EXIF and metadata
 * fields, and adds it to LibraryDatabase. The worker thread and the UI thread share
 * overwriteChoice and the PauseGate prompt: when a target exists, checkOverwrite posts a
 * FileExistsPrompt, closes the gate and blocks until a button sets overwriteChoice and opens the
 * gate. Progress goes through publishProgress to the LoadingDialog. onPostExecute closes that
 * dialog, notifies the activity if it implements ConvertCallback, and toasts the result. The
 * worker casts itself to ImageConvertTask to read its options, so only that subclass can run it.
 */
package app.image.convert;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Build;
import android.widget.Toast;

import app.database.LibraryDatabase;
import app.dialog.LoadingDialog;
import app.filetask.ConflictPolicy;
import app.filetask.ImageUtils;
import app.filetask.PauseGate;
import app.metadata.MetadataStore;
import app.metadata.PhotoMeta;
import app.metadata.PhotoExifInfo;
import app.settings.Settings;
import app.util.AppUtils;

import com.ZaltaZa.slingShotPortfolio.ImageProcessing.RawImageEngine;
import com.ZaltaZa.slingShotPortfolio.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

public abstract class BaseConvertTask extends AsyncTask {
    public final LoadingDialog progressDialog;
    public String outputDir;
    public String extension;
    /**
     * The worker blocks on this gate while the UI thread asks about an existing file.
     */
    public PauseGate prompt;
    /**
     * This starts as overwrite, so the first conflict prompts. An overwrite_all or skip_all answer
     * stays set, and later conflicts are not asked about.
     */
    public ConflictPolicy overwriteChoice;
    /**
     * Counts the images that were copied or written. Skipped images are not counted.
     */
    public int convertedCount = 0;
    public Activity activity;
    public ConvertCallback callback;
    /**
     * doInBackground sets this to the list size before any progress is published.
     */
    public int total = 1;
    /**
     * Cleared when the output folder fails the write probe. onPostExecute then shows the read-only
     * toast.
     */
    public boolean allWritable;
    public String progressFormat;

    public BaseConvertTask(String dest, ImageFormat format, Activity activity) {

        allWritable = true;
        prompt = new PauseGate();
        overwriteChoice = ConflictPolicy.overwrite;
        outputDir = dest;
        // For example, "/sdcard/out" becomes "/sdcard/out/", so file names can be appended
        // directly.
        if (!dest.endsWith("/"))
            outputDir = outputDir + "/";
        extension = format.extensions[format.getIndex()];

        try {
            // An activity that does not implement ConvertCallback fails this cast, and no done
            // callback is made.
            callback = (ConvertCallback) activity;
        } catch (Exception e) {
            callback = null;
        }

        this.activity = activity;

        progressDialog = new LoadingDialog(activity, "", true, true);

        progressFormat = activity.getResources().getString(R.string.convert_progress);

        progressDialog.setCancelable(true);
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                // Passing true interrupts the worker. The worker itself checks isCancelled only
                // after it counts an image.
                BaseConvertTask.this.cancel(true);

            }
        });
    }

    /**
     * Returns skip, cancel or proceed for one target path. Only a single-file choice, overwrite or
     * skip, causes a prompt. The "all" choices and cancel are applied without asking.
     */
    public ConvertResult checkOverwrite(String outPath) {

        ConvertResult result = ConvertResult.proceed;
        ConflictPolicy overwrite = ConflictPolicy.overwrite;
        ConflictPolicy skip = ConflictPolicy.skip;
        final File file = new File(outPath);

        // File exists
        if (file.exists()) {

            // Prompt user if needed
            if (overwriteChoice == overwrite
                    || overwriteChoice == skip) {
                final String fileName = file.getName();
                activity.runOnUiThread(new FileExistsPrompt(this, fileName));
                try {
                    // The gate is closed before the worker waits on it. The prompt's buttons and
                    // its cancel set overwriteChoice and then open the gate. An exception from
                    // waiting is swallowed, and the current choice is used.
                    prompt.close();
                    prompt.awaitOpen();
                } catch (Exception e) {
                }
            }

            // Set skip result
            if (overwriteChoice == skip
                    || overwriteChoice == ConflictPolicy.skip_all) {
                result = ConvertResult.skip;

                // Set cancel result
            } else if (overwriteChoice == ConflictPolicy.cancel) {
                result = ConvertResult.cancel;
            }
        }
        return result;
    }

    @Override
    public Object doInBackground(Object[] params) {

        // The sources are expected as ArrayList<String> arguments, and only the first one is
        // converted.
        @SuppressWarnings("unchecked")
        ArrayList<String>[] sources = (ArrayList<String>[]) params;

        ConvertResult status = ConvertResult.skip;
        ArrayList<String> list = sources[0];

        // Tweak list of images if stereo-pair mode is on
        if (Settings.pairRawJpeg) {
            // Entries are replaced in the caller's own list, using getPairPart(path, true).
            for (int i = 0; i < list.size(); i++) {
                String path = list.get(i);
                if (ImageUtils.isStereoPair(path)) {
                    list.set(i, ImageUtils.getPairPart(path, true));
                }
            }
        }

        // Perform export
        total = list.size();

        //If there is no point in doing this, just don't
        if (total > 0 && ImageUtils.canNotWrite(outputDir + "test")) {
            allWritable = false;
        } else {
            for (int i = 0; i < total; i++) {
                // The index is published before the work starts, so the message shows i + 1 while
                // image i is processed.
                publishProgress(new Integer[]{i});
                String oldPath = list.get(i);
                String newFileName = new File(oldPath).getName();
                // Everything after the last dot is replaced: "a.b.orf" becomes "a.b." plus the
                // extension.
                newFileName = newFileName.substring(0, newFileName.lastIndexOf('.')) + "." + extension;
                String filePath = outputDir + newFileName;
                ImageConvertTask task = (ImageConvertTask) this;
                Bitmap bitmap = null;
                // Only the engine's bitmaps still need the stored angle; the caches are stored rotated.
                boolean fromEngine = false;
                // Stays skip unless the copy or the write below goes ahead, so an image that
                // decodes to nothing is neither added to the library nor counted.
                status = ConvertResult.skip;

                // Load full-size or thumbnail
                String hiResPath = ImageUtils.getHdPath(oldPath);
                String thumbnailPath = ImageUtils.getThumbPath(oldPath, false);

                // From-source copies the full-size JPEG file byte for byte, with no rotation or
                // metadata step; PNG output re-encodes it. Without that file, the RawImageEngine
                // preview is encoded instead.
                if (task.fromSource) {
                    if (task.png && AppUtils.fileExists(hiResPath)) {
                        bitmap = ImageUtils.decodeSafely(hiResPath, null);
                    } else if (AppUtils.fileExists(hiResPath)) {
                        // Copy the full-size source when it exists
                        status = checkOverwrite(filePath);
                        if (status == ConvertResult.proceed) {
                            try {
                                ImageUtils.copyFile(hiResPath, filePath, null);
                            } catch (IOException e) {
                                status = ConvertResult.skip;
                            }
                        }
                    } else {
                        bitmap = RawImageEngine.getInstance().decodeFullImage(oldPath);
                        fromEngine = true;
                    }
                } else {

                    if (AppUtils.fileExists(thumbnailPath)) {
                        BitmapFactory.Options options = new BitmapFactory.Options();
                        // With inJustDecodeBounds, only the thumbnail's size is read, not its
                        // pixels.
                        options.inJustDecodeBounds = true;
                        BitmapFactory.decodeFile(thumbnailPath, options);
                        // With maxSize 2000 the threshold is 1980. A 1990-pixel thumbnail is used,
                        // while a 1600-pixel one falls through to the full-size file.
                        if ((double) Math.max(options.outWidth, options.outHeight) >= task.maxSize * 0.99) {
                            bitmap = ImageUtils.loadScaledBitmap(thumbnailPath, task.maxSize);
                        }
                    }

                    if (bitmap == null && AppUtils.fileExists(hiResPath)) {
                        bitmap = ImageUtils.loadScaledBitmap(hiResPath, task.maxSize);
                    }
                    if (bitmap == null) {
                        // This is the last source tried when neither cached file gives a bitmap.
                        bitmap = RawImageEngine.getInstance().decodeBitmap(oldPath, task.maxSize, false);
                        fromEngine = true;
                    }
                }


                if (bitmap != null) {
                    try {
                        // The conflict check happens only once there is something to write.
                        status = checkOverwrite(filePath);
                        if (status == ConvertResult.proceed) {
                            // Removes the file already at the target, which is reached only after
                            // an overwrite answer or when no file exists.
                            ImageUtils.deleteImage(filePath);

                            PhotoMeta meta = MetadataStore.getInstance().loadMeta(oldPath);

                            // The stored rotation is applied to the engine's pixels, because the
                            // output is re-encoded.
                            if (fromEngine && meta.angle != 0)
                                bitmap = ImageUtils.rotateBitmap(bitmap, meta.angle);

                            // The stream is closed in finally even when compress throws.
                            FileOutputStream fileOut = new FileOutputStream(filePath);
                            try {
                                bitmap.compress(task.png ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, task.quality, fileOut);
                            } finally {
                                fileOut.close();
                            }

                            //Copy EXIF info
                            PhotoExifInfo sourceMeta = new PhotoExifInfo(oldPath);
                            PhotoExifInfo copyMeta = new PhotoExifInfo(filePath);
                            copyMeta.dateTime = sourceMeta.dateTime;
                            copyMeta.exposure = sourceMeta.exposure;
                            copyMeta.aperture = sourceMeta.aperture;
                            copyMeta.iso = sourceMeta.iso;
                            copyMeta.focalLength = sourceMeta.focalLength;
                            copyMeta.cameraModel = sourceMeta.cameraModel;

                            //Copy the meta properties
                            copyMeta.rating = sourceMeta.rating;
                            copyMeta.colorLabel = sourceMeta.colorLabel;
                            copyMeta.title = sourceMeta.title;
                            copyMeta.caption = sourceMeta.caption;
                            copyMeta.tags = sourceMeta.tags;

                            //Save the meta of the new file
                            copyMeta.save();

                            //Reflect new image in library
                            LibraryDatabase.getInstance(activity)
                                    .insertImage(filePath);
                            // save() writes only the EXIF; the copied fields go to the store and the new row
                            MetadataStore.getInstance().writeAll(filePath, copyMeta.toRecord(), activity);

                        }
                    } catch (Exception e) {
                        // Any failure while writing or copying metadata skips the image without
                        // stopping the run.
                        e.printStackTrace();
                        status = ConvertResult.skip;
                    }
                    // Drops the reference so the bitmap can be collected before the next image is
                    // loaded.
                    bitmap = null;
                }
                // Count the image unless it was skipped
                if (status != ConvertResult.skip) {
                    // Conversion should be aborted
                    if (status == ConvertResult.cancel) {
                        // A cancel answer ends the whole run at once. Because this is a normal
                        // return, onPostExecute still reports the count so far.
                        return null;
                    }

                    try {
                        //Reflect new image in library
                        LibraryDatabase.getInstance(activity)
                                .insertImage(filePath);
                    } catch (Exception e) {
                    }

                    convertedCount++;
                    // Reached only for counted images, so a run of skipped images does not stop on
                    // cancellation.
                    if (isCancelled())
                        return null;
                }
            }

        }

        return null;
    }

    @Override
    public void onPostExecute(Object o) {
        //Ensure the progress dialog goes away
        try {
            // The dismiss is guarded and wrapped in a try block, so a dialog that is already gone
            // cannot stop the callback and the toast.
            if (progressDialog != null && progressDialog.isShowing())
                progressDialog.dismiss();
        } catch (Exception e) {
        }

        if (callback != null)
            callback.onConvertDone();

        // The read-only toast replaces the count, and devices on KitKat or later get their own
        // wording.
        if (allWritable) {
            Toast.makeText(activity,
                    String.format(activity.getResources().getString(R.string.TOAST_CONVERT_COMPLETE), convertedCount),
                    Toast.LENGTH_LONG).show();
        } else {
            int res = R.string.TOAST_FOLDER_READONLY;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
                res = R.string.TOAST_FOLDER_READONLY_KITKAT;
            Toast.makeText(activity, activity.getResources().getString(res), Toast.LENGTH_LONG).show();
        }

    }

    @Override
    public void onPreExecute() {
        progressDialog.show();
    }

    @Override
    public void onProgressUpdate(Object[] params) {
        Integer[] values = (Integer[]) params;
        // With i = 2 and total = 8, the message gets 3 and 8, and the bar is set to 25.
        String loadingMessage = String.format(progressFormat, values[0] + 1, total);
        progressDialog.setMessage(loadingMessage);
        progressDialog.setProgress((int) (((float) values[0] / total) * 100));
    }

    public enum ConvertResult {
        proceed,
        skip,
        cancel
    }

    public interface ConvertCallback {
        void onConvertDone();
    }


}
