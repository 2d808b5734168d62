/*
 * Reads XMP metadata for a list of image paths on a background thread and stores each result in
 * MetadataStore, while a cancellable progress dialog is shown. Paths come from the first execute
 * argument, and XmpSidecar.readSidecar supplies the metadata. A missing file or a parse error
 * clears success and sets a message. On completion the dialog closes, the ImportCallback is
 * notified when the Activity implements it, and a toast reports success or the last error.
 */
package app.xmp;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.widget.Toast;

import app.dialog.LoadingDialog;
import app.metadata.MetadataStore;
import app.metadata.PhotoMeta;

import com.ZaltaZa.slingShotPortfolio.R;
import com.adobe.xmp.XMPException;

import java.io.IOException;
import java.util.ArrayList;

//async task used for importing sidecar xmp data
public class BulkXmpImportTask extends AsyncTask<ArrayList<String>, Integer, Void> {
    public final LoadingDialog progressDialog;
    public boolean success = true;
    public ImportCallback callback;
    public Activity activity;
    public int total = 1;
    public String progressFormat, errorMessage;

    public BulkXmpImportTask(Activity activity) {
        try { callback = (ImportCallback)activity; } catch (Exception e) { callback = null; }
        this.activity = activity;

        progressDialog = new LoadingDialog(activity, "", true, true);
        progressFormat = activity.getString(R.string.bulk_xmp_import_progress);
        // This starts as the general error text and is replaced by a specific message when a read
        // fails.
        errorMessage = activity.getString(R.string.TOAST_GENERAL_ERROR);
        progressDialog.setCancelable(true);
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                cancel(true);
            }
        });
    }

    @Override
    public void onPreExecute() { progressDialog.show(); }

    @Override
    public Void doInBackground(ArrayList<String>... params) {
        PhotoMeta meta;
        // Unlike the export task, the paths arrive through execute, so exactly one list must be
        // passed. An empty list does no work and reports success.
        ArrayList<String> paths = params[0];
        String path;
        total = paths.size();

        for(int i=0; i < total; i++) {
            publishProgress(i);
            path = paths.get(i);
            // meta is reset on each pass, so a failed read does not reapply the previous file's
            // metadata.
            meta = null;
            try {
                // readSidecar can also return null without throwing. That path is then skipped,
                // and success stays true.
                meta = XmpSidecar.readSidecar(path);
            } catch (IOException e) {
                // Each failure overwrites errorMessage, so only the most recent reason reaches the
                // toast.
                errorMessage = "XMP file doesn't exist";
                success = false;
            } catch (XMPException e) {
                errorMessage = "Corrupt XMP data";
                success = false;
            }

            // writeAll runs on the background thread, with the Activity passed along.
            if(meta != null) MetadataStore.getInstance().writeAll(path, meta, activity);
            if(isCancelled()) break;
        }

        return null;
    }

    @Override
    public void onProgressUpdate(Integer... progress) {
        String message = String.format(progressFormat, progress[0] + 1, total);
        progressDialog.setMessage(message);
        // The bar shows the fraction done before the current item, as a whole percent.
        progressDialog.setProgress((int)(((float)progress[0] / (float)total) * 100));
    }

    @Override
    public void onPostExecute(Void result) {
        try { if(progressDialog != null && progressDialog.isShowing()) progressDialog.dismiss(); } catch (Exception e) { }
        if(callback != null) callback.onComplete();

        if(success) Toast.makeText(activity, activity.getString(R.string.TOAST_XMP_IMPORT_COMPLETE), Toast.LENGTH_LONG).show();
        else Toast.makeText(activity, errorMessage, Toast.LENGTH_LONG).show();
    }

    public interface ImportCallback {
        public void onComplete();
    }
}
