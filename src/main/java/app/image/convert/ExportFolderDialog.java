/*
 * Folder picker that, when a folder is chosen, shows currentPath in pathView if one is set, and
 * saves it in private SharedPreferences under folderDialogCurrentFolder. apply() writes the value
 * in the background.
 */
package app.image.convert;

import android.content.Context;
import android.content.SharedPreferences;
import android.widget.TextView;

import app.dialog.ExportDialogBase;

public class ExportFolderDialog extends ExportDialogBase {

    public TextView pathView;

    public ExportFolderDialog(Context c) {
        super(c);
    }

    @Override
    public void onFolderSelected() {
        if (pathView != null)
            pathView.setText(currentPath);

        SharedPreferences.Editor ed = context.getSharedPreferences(
                "com.ZaltaZa.slingShotPortfolio", Context.MODE_PRIVATE).edit();
        ed.putString("folderDialogCurrentFolder", currentPath);
        ed.apply();
    }

}
