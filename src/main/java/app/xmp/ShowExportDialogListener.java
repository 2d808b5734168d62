/*
 * When its button is clicked, opens an ExportDialog for the given items. The list is handed over
 * as is, and a null or empty list means picking a folder starts no export.
 */
package app.xmp;

import android.content.Context;
import android.content.DialogInterface;

import java.util.ArrayList;

public final class ShowExportDialogListener implements DialogInterface.OnClickListener {
    public final Context context;
    public final ArrayList items;

    public ShowExportDialogListener(Context context, ArrayList items) {
        this.context = context;
        this.items = items;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        ExportDialog exportDialog = new ExportDialog(context);
        exportDialog.paths = items;
        exportDialog.show();
    }
}
