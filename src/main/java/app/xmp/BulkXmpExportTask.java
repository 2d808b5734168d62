/*
 * Writes XMP metadata for a list of image paths on a background thread while a cancellable
 * progress dialog is shown. For each path, the EXIF info is turned into a record and passed to
 * XmpSidecar.writeSidecar, and any failed write clears the shared success flag. On completion the
 * dialog is dismissed and the ExportCallback is notified, if the Context implements it. Then
 * either a success message or an error naming the paths is shown.
 */
package app.xmp;

import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.widget.Toast;

import app.main.XmpUtils;
import app.dialog.LoadingDialog;
import app.metadata.PhotoExifInfo;

import com.ZaltaZa.slingShotPortfolio.R;

import java.io.IOException;
import java.util.ArrayList;

//async task used for exporting sidecar xmp data
public class BulkXmpExportTask extends AsyncTask<ArrayList<String>, Integer, Void> {
    public final LoadingDialog progressDialog;
    public ExportCallback callback;
    public boolean success = true;
    public Context context;
    public ArrayList<String> paths;
    public int total = 1;
    public String progressFormat;

    public BulkXmpExportTask(Context context, ArrayList<String> paths) {
        // A Context that does not implement ExportCallback leaves callback null, and onPostExecute
        // checks for that.
        try { callback = (ExportCallback)context; } catch (Exception e) { callback = null; }
        this.context = context;
        progressDialog = new LoadingDialog(context, "", true, true);
        this.paths = paths;
        progressFormat = context.getString(R.string.bulk_xmp_export_progress);
        progressDialog.setCancelable(true);
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                // After cancel(true), the loop stops once the current path is finished and
                // isCancelled() is checked.
                cancel(true);
            }
        });
    }

    @Override
    public void onPreExecute() {
        progressDialog.show();
    }

    @Override
    public Void doInBackground(ArrayList<String>... params) {
        PhotoExifInfo meta;
        String path;
        // The paths come from the constructor, not the execute arguments. Setting total here makes
        // the progress messages use the real count.
        total = paths.size();

        for(int i=0; i < total; i++) {
            publishProgress(i);

            path = paths.get(i);
            try {
                meta = new PhotoExifInfo(path);
                // Using &= keeps success false once any write fails, while the remaining paths are
                // still processed.
                success &= XmpSidecar.writeSidecar(path, meta.toRecord());
            } catch (IOException e) { success = false; }
            // After a cancel, AsyncTask runs onCancelled instead of onPostExecute, so no callback
            // or result message follows.
            if(isCancelled()) break;
        }

        return null;
    }

    @Override
    public void onProgressUpdate(Integer... progress) {
        // progress[0] is a zero-based index, so the message shows it plus one: index 2 of 10 is
        // shown as 3 and 10.
        String message = String.format(progressFormat, progress[0] + 1, total);
        progressDialog.setMessage(message);
        // The bar shows the share done before this item: index 2 of 10 gives 20.
        progressDialog.setProgress((int) (((float) progress[0] / (float) total) * 100));
    }

    @Override
    public void onPostExecute(Void result) {
        try { if(progressDialog != null && progressDialog.isShowing()) progressDialog.dismiss(); } catch (Exception e) { }
        if(callback != null) callback.onExportFinished();
        if(success) {
            // A non-null outputFolder means the sidecars went to a chosen folder, and that case
            // has its own success display.
            if(XmpSidecar.outputFolder != null) XmpUtils.showExportSuccess(context);
            else Toast.makeText(context, context.getString(R.string.TOAST_XMP_EXPORT_COMPLETE), Toast.LENGTH_LONG).show();
        } else XmpUtils.showExportError(context, paths);
    }

    public interface ExportCallback {
        public void onExportFinished();
    }
}
