package app.filetask;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Build;
import android.widget.Toast;

import app.database.LibraryDatabase;
import app.dialog.LoadingDialog;
import app.filebrowser.FileBrowserHost.StorageKind;
import app.filebrowser.FileSource;
import app.main.XmpUtils;
import app.metadata.MetadataStore;
import app.settings.Settings;
import app.xmp.XmpSidecar;

import com.ZaltaZa.slingShotPortfolio.R;

import jcifs.smb.SmbException;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/** Task to copy or move a group of files, also from/to SMB */
public class FileCopyTask extends AsyncTask<ArrayList<String>, Integer, Void> {

    @Override
    public void onPreExecute() {
        progressDialog.show();
    }

    /**
     * Optional callback on the hosting activity, given the destination folder after a successful
     * run so it can refresh.
     */
    public interface TransferListener {
        void onTransferred(String uri);
    }

    public boolean moveMode = false;
    /**
     * Prefix for every destination path; file names are appended directly, so it must end with a
     * separator.
     */
    public String destDir;
    public final LoadingDialog progressDialog;
    public TransferListener listener;
    /**
     * Set false only when the destination fails the write check; onPostExecute chooses between the
     * toast and the listener from it.
     */
    public boolean success = true;
    public PauseGate pauseGate = new PauseGate();
    public Activity activity;
    /**
     * Number of files after stereo-pair expansion, used as the denominator of the progress
     * message.
     */
    public int total = 1;
    public String moveMessage;
    public String copyMessage;
    /**
     * Shared by both threads: the worker reads it after each conflict and FileExistsDialog
     * replaces it.
     */
    public ConflictPolicy conflictPolicy = ConflictPolicy.overwrite;

    /**
     * context must be an Activity, since the cast throws otherwise; if it does not implement
     * TransferListener, listener stays null.
     */
    public FileCopyTask(boolean moveMode, String destDir, Context context) {
        this.moveMode = moveMode;
        this.destDir = destDir;
        activity = (Activity)context;
        progressDialog = new LoadingDialog(activity, "", true, true);
        copyMessage = activity.getResources().getString(R.string.copy_progress);
        moveMessage = activity.getResources().getString(R.string.move_progress);

        progressDialog.setCancelable(true);
        // Cancelling the dialog only marks the task cancelled. The loop checks this after each
        // file and then deletes the copies made so far (moved files stay where they went).
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                cancel(true);
            }
        });

        try {
            listener = (TransferListener)context;
        }
        catch(Exception e) {
            listener = null;
        }
    }

    // Lets progress callbacks publish progress of this task
    public static void publish(FileCopyTask task, Integer[] values) {
        task.publishProgress(values);
    }

    @Override
    public Void doInBackground(ArrayList<String>... items) {
        if (items != null) {
            // Copy files to destDir path
            ArrayList<String> filePaths = items[0];
            // Add other part of stereo pairs into list
            if (Settings.pairRawJpeg) {
                // Each stereo pair path becomes its two parts, so a list of one pair and one
                // single file becomes three paths.
                ArrayList<String> actualPairs = new ArrayList<>();
                for (String p : items[0]) {
                    if (ImageUtils.isStereoPair(p)) {
                        actualPairs.add(ImageUtils.getPairPart(p, true));
                        actualPairs.add(ImageUtils.getPairPart(p, false));
                    } else {
                        actualPairs.add(p);
                    }
                }
                filePaths = actualPairs;
            }
            total = filePaths.size();

            // A failed write test stops before any copying, and onPostExecute then shows the
            // read-only toast.
            if (ImageUtils.canNotWrite(destDir + "test")) {
                success = false;
                return null;
            }
            // Calculate total size
            ArrayList<Long> sizes = new ArrayList<>();
            double fullSize = 0;
            long runningSize = 0;
            // Sizes are kept per index so the loop can add the previous file's length to
            // runningSize; an SMB length error leaves that file at 0.
            for (String sourcePath : filePaths) {
                long len = 0;
                FileSource source = new FileSource(sourcePath);
                switch (source.sourceType) {
                    case LAN:
                        try {
                            len = source.smbFile.length();
                        } catch (SmbException e) {}
                        break;
                    default:
                        len = source.localFile.length();
                }
                sizes.add(len);
                fullSize += len;
            }
            // Copies this task made, the only files a cancel deletes
            ArrayList<String> madeCopies = new ArrayList<>();
            for (int i=0; i<total; i++) {
                if (i>0) {
                    runningSize += sizes.get(i-1);
                }
                // Publish progress (0,0) at start
                publishProgress(i, (int) (100 * runningSize / fullSize));
                String sourcePath = filePaths.get(i);
                // Copy file
                String destPath = destDir + new File(sourcePath).getName();
                // A file whose destination is its own path is skipped with no other effect.
                if (sourcePath.contentEquals(destPath)) continue;

                FileSource dest = new FileSource(destPath);
                if (dest.exists()) {
                    // Prompts only while no _all answer has been given; a plain skip or overwrite
                    // answer prompts again at the next conflict.
                    if ((conflictPolicy == ConflictPolicy.overwrite) ||
                            (conflictPolicy == ConflictPolicy.skip)) {
                        // Ask for overwrite, and wait until the user answers
                        activity.runOnUiThread(new FileExistsDialog(this, dest.getPath()));
                        try {
                            // The dialog is posted before the gate closes, and awaitOpen blocks
                            // the worker until a dialog button or a cancel calls open; an
                            // interrupted wait is ignored.
                            pauseGate.close();
                            pauseGate.awaitOpen();
                        }
                        catch(Exception e) {}
                    }
                    if (conflictPolicy == ConflictPolicy.skip) continue;
                    if (conflictPolicy == ConflictPolicy.skip_all) continue;
                    // Ending here keeps the copies already made, and onPostExecute still runs with
                    // success true.
                    if (conflictPolicy == ConflictPolicy.cancel) return null;
                }

                ProgressCallback progressCallback = new
                        ProgressReporter(this, runningSize, fullSize, i);
                StorageKind local = StorageKind.local;
                StorageKind lan = StorageKind.LAN;
                boolean hasLocalSide = false;
                try {
                    StorageKind sourceType = sourcePath.startsWith("smb://") ? lan : local;
                    StorageKind destType = destPath.startsWith("smb://") ? lan : local;
                    hasLocalSide = (sourceType == local) || (destType == local);
                    // A false return skips this file entirely: no companion files, no database
                    // entry and no source deletion.
                    if ((sourceType == local) && (destType == lan)) {
                        // Upload file
                        if (!XmpUtils.uploadSmbFile(sourcePath, destPath, progressCallback)) continue;
                    }
                    if ((sourceType == lan) && (destType == local)) {
                        // Download file
                        if (!XmpUtils.downloadSmbFile(sourcePath, destPath, progressCallback)) continue;
                    }
                    if ((sourceType == local) && (destType == local)) {
                        ImageUtils.copyFile(sourcePath, destPath, progressCallback);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    // A file that was not copied is neither added to the library nor deleted
                    continue;
                }

                // Companion files are only copied when one side is local
                if (hasLocalSide) {
                    // Copy thumbnails
                    try {
                        // Each companion group has its own try, so one failure does not stop the
                        // others; in the next block a failed thumbnail copy also skips the HD
                        // copy.
                        String sourceThumb = ImageUtils.getThumbPath(sourcePath, true);
                        if (new File(sourceThumb).exists()) {
                            String destHdThumb = ImageUtils.getThumbPath(destPath, true);
                            ImageUtils.copyFile(sourceThumb, destHdThumb, null);
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    // Copy other thumbnails
                    try {
                        String sourceThumb = ImageUtils.getThumbPath(sourcePath, false);
                        if (new File(sourceThumb).exists()) {
                            String destThumb = ImageUtils.getThumbPath(destPath, false);
                            ImageUtils.copyFile(sourceThumb, destThumb, null);
                        }
                        String sourceHd = ImageUtils.getHdPath(sourcePath);
                        if (new File(sourceHd).exists()) {
                            String destHd = ImageUtils.getHdPath(destPath);
                            ImageUtils.copyFile(sourceHd, destHd, null);
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    // Copy file metadata
                    try {
                        MetadataStore metadataStore = new MetadataStore();
                        File sourceMetaDir = metadataStore.getMetaFile(sourcePath);
                        if (sourceMetaDir.exists()) {
                            // The metadata file is copied to the path that prepareMetaFile returns
                            // for the destination.
                            File destMetaDir = metadataStore.prepareMetaFile(destPath);
                            ImageUtils.copyFile(sourceMetaDir.getAbsolutePath(), destMetaDir.getAbsolutePath(), null);
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    // Copy image metadata
                    try {
                        String sourceMeta = XmpSidecar.sidecarPath(sourcePath);
                        if (new File(sourceMeta).exists()) {
                            String destMeta = XmpSidecar.sidecarPath(destPath);
                            ImageUtils.copyFile(sourceMeta, destMeta, null);
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                // Try to add new file to DB
                LibraryDatabase ldb = LibraryDatabase.getInstance(activity);
                // Adds the destination and copies the source's stored metadata onto it; database
                // errors are ignored and the file still counts as transferred.
                try {
                    ldb.insertImage(destPath);
                    ldb.updateMetadata(destPath, ldb.getMetadata(sourcePath));
                }
                catch(Exception e) {}
                // Check if we need to delete source
                if (moveMode) {
                    // Delete file
                    ImageUtils.deleteImage(sourcePath);
                    // Remove from DB
                    LibraryDatabase.getInstance(activity).deleteImage(sourcePath);
                }
                else {
                    madeCopies.add(destPath);
                }
                // Check if task was cancelled
                if (isCancelled()) {
                    // Delete files copied so far
                    for (String copy : madeCopies) {
                        // The check runs after the current file is done, so in copy mode the file
                        // in progress when cancel was pressed is deleted too.
                        ImageUtils.deleteImage(copy);
                    }
                    break;
                }
            }
        }
        return null;
    }

    @Override
    public void onProgressUpdate(Integer... progress) {
        String msg;
        if (moveMode) {
            // progress[0] is the zero-based file index, so index 2 of 3 shows as 3 of 3;
            // progress[1] is the 0 to 100 percentage.
            msg = String.format(moveMessage, progress[0]+1, total);
        }
        else {
            msg = String.format(copyMessage, progress[0]+1, total);
        }
        progressDialog.setMessage(msg);
        progressDialog.setProgress(progress[1]);
    }

    @Override
    public void onPostExecute(Void result) {
        // Dismiss errors are swallowed so the listener or the toast below still runs.
        try {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        }
        catch(Exception e) {}

        if (success) {
            // Trigger refresh if needed
            if (listener != null) {
                listener.onTransferred(destDir);
            }
        }
        else {
            // show warning
            int resId = R.string.TOAST_FOLDER_READONLY;
            // On KitKat, local destinations get their own read-only message.
            if ((Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT) && !destDir.startsWith("smb://")) {
                resId = R.string.TOAST_FOLDER_READONLY_KITKAT;
            }

            Toast.makeText(activity, activity.getString(resId), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * AsyncTask calls this instead of onPostExecute after a cancel, so a cancelled run neither
     * notifies the listener nor shows a toast.
     */
    @Override
    public void onCancelled() {
    }

}
