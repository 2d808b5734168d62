/*
 * Folder picker whose chosen path becomes the shared XMP output folder. It then starts an export
 * of the assigned paths, unless the free version blocks it.
 */
package app.xmp;

import android.content.Context;

import app.main.XmpUtils;
import app.dialog.ExportDialogBase;

import com.ZaltaZa.slingShotPortfolio.Dialogs.FreeVersionDialog;
import com.ZaltaZa.slingShotPortfolio.PortfolioMain;

import java.util.ArrayList;

public class ExportDialog extends ExportDialogBase {
    public ArrayList<String> paths;

    public ExportDialog(Context context) {
        super(context);
    }

    @Override
    public void onFolderSelected() {
        // The folder is stored even when paths is empty or the free-version notice is shown, so
        // later exports also use it.
        XmpSidecar.outputFolder = currentPath;
        if(paths != null && paths.size() > 0) {
            if(PortfolioMain.freeVersion) {
                FreeVersionDialog.launch(context, "XMP export");
            } else XmpUtils.runXmpTask(context, true, paths, null, false);
        }
    }
}
