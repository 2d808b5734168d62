/*
 * Clears the shared XMP output folder, so later sidecars are written beside their images again,
 * and confirms this with a toast.
 */
package app.xmp;

import android.content.Context;
import android.content.DialogInterface;
import android.widget.Toast;

public final class ResetFolderListener implements DialogInterface.OnClickListener {
    public final Context context;

    public ResetFolderListener(Context context) {
        this.context = context;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        XmpSidecar.outputFolder = null;
        Toast.makeText(context, "XMP export folder reset to default.", Toast.LENGTH_LONG).show();
    }
}
