/*
 * Copies or moves a list of image files between this device and an FTP server as an AsyncTask,
 * behind a cancelable progress dialog. With remoteSource set it downloads each path into destDir
 * and copies its library metadata. Otherwise it uploads local files to the client's current folder
 * and, on a move, deletes the local image and its library entry. A name clash blocks the worker on
 * pauseGate while an OverwriteDialog on the UI thread settles conflictPolicy. Progress goes out as
 * [file index, percent] pairs, and success decides between a failure toast and the
 * TaskFinishedListener callback.
 */
package app.filebrowser;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Build;
import android.widget.Toast;

import app.database.LibraryDatabase;
import app.dialog.LoadingDialog;
import app.filetask.ConflictPolicy;
import app.filetask.ImageUtils;
import app.filetask.PauseGate;

import it.sauronsoftware.ftp4j.FTPException;
import it.sauronsoftware.ftp4j.FTPIllegalReplyException;
import it.sauronsoftware.ftp4j.FTPDataTransferException;
import it.sauronsoftware.ftp4j.FTPAbortedException;
import it.sauronsoftware.ftp4j.FTPClient;

import com.ZaltaZa.slingShotPortfolio.R;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class CopyMoveTask extends AsyncTask {
    /**
     * The two messages are format strings filled with the 1-based file number and totalFiles.
     */
    public String destDir, copyMessage, moveMessage;
    /**
     * success starts true and is cleared by a failed writability check or by any failed transfer;
     * onPostExecute reads it.
     */
    public boolean isMove = false, remoteSource, success = true;
    public FTPClient source;
    /**
     * During a name clash the worker closes this gate and blocks until it is opened again from
     * outside the loop.
     */
    public PauseGate pauseGate = new PauseGate();
    public Activity activity;
    /**
     * Starts at 1 and is replaced by the path count in doInBackground; it is the "of N" in the
     * progress message.
     */
    public int totalFiles = 1;
    /**
     * overwrite and skip act for one file and make the next clash ask again; skip_all and cancel
     * are acted on without asking.
     */
    public ConflictPolicy conflictPolicy = ConflictPolicy.overwrite;
    /**
     * Sum of the sizes of the files before the current one, used for the percent.
     */
    public long bytesDone = 0;
    /** Bytes moved so far, counted per block by the transfer listeners. */
    public double done = 0;

    public interface TaskFinishedListener {
        public void onFinished(String destDir);
    }

    public TaskFinishedListener listener;
    public ArrayList<Long> sizes;
    public final LoadingDialog progressDialog;

    /**
     * context must be an Activity, or the cast throws. sizes is read only for a remote source and
     * must follow the order of the paths passed to execute.
     */
    public CopyMoveTask(final boolean isMove, final FTPClient source, final String destDir, final boolean remoteSource,
                 final Context context, final ArrayList<Long> sizes) {
        this.isMove = isMove;
        this.destDir = destDir;
        this.remoteSource = remoteSource;
        this.source = source;
        this.activity = (Activity) context;
        this.sizes = sizes;

        progressDialog = new LoadingDialog(this.activity,"",true,true);
        copyMessage = activity.getResources().getString(R.string.copy_progress);
        moveMessage = activity.getResources().getString(R.string.move_progress);
        progressDialog.setCancelable(true);
        // cancel(true) interrupts the worker and sets isCancelled, but the loop checks it only
        // after a file's transfer. A cancelled AsyncTask runs onCancelled, not onPostExecute, so
        // neither the toast nor the listener fires.
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                cancel(true);
            }
        });
        // The listener is optional: a context that does not implement it leaves it null.
        try {
            this.listener = (TaskFinishedListener) context;
        } catch (final Exception ignored) {
            this.listener = null;
        }
    }

    // let the transfer listeners publish progress from outside the task
    public static void postProgress(final CopyMoveTask task, final Object[] values) {
        task.publishProgress(values);
    }

    public static void forwardProgress(final CopyMoveTask task, final Object[] values) {
        task.publishProgress(values);
    }

    @Override
    public void onPreExecute() {
        this.progressDialog.show();
    }

    public Object doInBackground(Object[] params) {
        // params[0] must be the ArrayList of source paths; its size sets totalFiles.
        final ArrayList<String> paths = (ArrayList<String>) params[0];
        totalFiles = paths.size();

        // Only a download is checked, by asking ImageUtils whether destDir plus "test" can be
        // written.
        if (remoteSource && ImageUtils.canNotWrite(destDir + "test")) {
            success = false;
            return null;
        }

        double fileSizeTotal = 0.0;
        final ArrayList<Long> currentSizes = new ArrayList<Long>();
        // Sizes are gathered up front so the percent has a total; a missing local file reports
        // length 0.
        for (int idx = 0; idx < paths.size(); ++idx) {
            long size;
            if (remoteSource)
                size = sizes.get(idx);
            else {
                final File file = new File(paths.get(idx));
                size = file.length();
            }
            currentSizes.add(size);
            fileSizeTotal += size;
        }
        // Destinations this task writes while their source still exists: the only files a cancel removes.
        final ArrayList<String> written = new ArrayList<String>();
        for (int i = 0; i < totalFiles; i++) {

            // A file's size is added at the start of the next pass, so skipped files count too.
            // Example: sizes 100 and 300 give a total of 400; at i = 1 bytesDone is 100 and the
            // percent is 25.
            if (i > 0) bytesDone += currentSizes.get(i - 1);
            done = bytesDone;
            publishProgress(new Integer[] { i, (int) ((double) (bytesDone) * 100f / fileSizeTotal) });

            final String newPath = destDir + new File(paths.get(i)).getName();
            // For an upload the existence check runs on the FTP client; for a download the null
            // client makes the destination local.
            final FileSource dest = new FileSource(newPath, remoteSource ? null : source);

            if (dest.exists()) {
                if (conflictPolicy == ConflictPolicy.overwrite || conflictPolicy == ConflictPolicy.skip) {

                    // The dialog is posted first and the gate closed after it, then awaitOpen
                    // holds the worker until the user has answered.
                    activity.runOnUiThread(new OverwriteDialog(this, dest.getPath()));

                    try {
                        // An interrupt or other failure while waiting is swallowed, and the loop
                        // goes on with whatever conflictPolicy holds.
                        pauseGate.close();
                        pauseGate.awaitOpen();
                    } catch (final Exception ignored) {
                    }
                }

                // The policy is read again here because the dialog may have changed it.
                if (conflictPolicy == ConflictPolicy.skip || conflictPolicy == ConflictPolicy.skip_all)
                    continue;
                if (conflictPolicy == ConflictPolicy.cancel)
                    return null;
            }

            // A failed file clears success, so the task ends with the failure toast. The loop moves on.
            written.add(newPath);
            if (remoteSource) {
                try {
                    // Metadata is copied only after the download returns, and the remote file is
                    // deleted only after both steps succeed.
                    source.download(paths.get(i), new File(newPath), new ProgressNotifier(this, fileSizeTotal, i));
                    LibraryDatabase.getInstance(activity).copyMetadata(paths.get(i), newPath);
                    if (isMove) {
                        source.delete(paths.get(i));
                        written.remove(newPath);
                    }
                } catch (final IllegalStateException | IOException | FTPIllegalReplyException | FTPException | FTPDataTransferException | FTPAbortedException fileOperationException) {
                    fileOperationException.printStackTrace();
                    success = false;
                }
            } else {
                try {
                    final File file = new File(paths.get(i));
                    // Only the local image file and its library entry are removed on a move, and
                    // only after the upload returns.
                    source.upload(file, new ProgressUpdater(this, fileSizeTotal, i));
                    if (isMove) {
                        ImageUtils.deleteImage(paths.get(i));
                        LibraryDatabase.getInstance(activity).deleteImage(paths.get(i));
                        written.remove(newPath);
                    }
                } catch (final IllegalStateException | IOException | FTPIllegalReplyException | FTPException | FTPDataTransferException | FTPAbortedException fileOperationException) {
                    fileOperationException.printStackTrace();
                    success = false;
                }
            }

            // On cancel, deletes what this task wrote so far; skipped files and moved ones stay.
            if (isCancelled()) {
                for (final String path : written) {
                    ImageUtils.deleteImage(path);
                }
                return null;

            }
        }

        return null;
    }

    @Override
    public void onProgressUpdate(final Object[] args) {
        final Integer[] values = (Integer[]) args;
        // Example: values [1, 25] with three files fills the format with 2 and 3, and the bar
        // shows 25.
        String message = String.format(isMove ? moveMessage : copyMessage, new Object[] { values[0] + 1, totalFiles});
        progressDialog.setMessage(message);
        progressDialog.setProgress(values[1]);
    }

    @Override
    public void onPostExecute(final Object o) {
        try {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        } catch (final Exception ignored) {
        }

        if (!success) {
            // Only a download has a local destination, where KitKat's SD card rule applies.
            final int resId = Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT && remoteSource ?
                    R.string.TOAST_FOLDER_READONLY_KITKAT : R.string.TOAST_FOLDER_READONLY;
            Toast.makeText(activity, activity.getString(resId), Toast.LENGTH_LONG).show();
            return;
        }

        // The listener is called only when the writability check and every transfer passed.
        if (listener != null) {
            listener.onFinished(destDir);
        }
    }
}
