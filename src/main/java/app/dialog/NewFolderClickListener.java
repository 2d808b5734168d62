/*
 * Handles the OK button of the new-folder prompt. It makes a folder named by the typed text inside
 * the folder dialog's current path and, on success, moves the dialog into it. On failure it shows
 * a short toast.
 */
package app.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.text.Editable;
import android.widget.EditText;
import android.widget.Toast;

import com.ZaltaZa.slingShotPortfolio.R;

import java.io.File;

public class NewFolderClickListener implements DialogInterface.OnClickListener {
    public final Context context;
    public final EditText nameInput;
    public final ExportDialogBase folderDialog;

    public NewFolderClickListener(ExportDialogBase dialog, EditText input, Context context) {
        folderDialog = dialog;
        nameInput = input;
        this.context = context;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        Editable newFolder = nameInput.getText();
        // mkdir creates one level only. It returns false if the folder exists or its parent is
        // missing, which leads to the toast.
        boolean created = new File(folderDialog.currentPath + newFolder.toString()).mkdir();
        if (created) {
            // The trailing slash keeps the path in the form that setFolder and later child names
            // expect.
            folderDialog.setFolder(folderDialog.currentPath + newFolder + '/');
        } else {
            String text = folderDialog.getContext().getResources().getString(R.string.TOAST_FOLDER_CREATE_ERROR);
            Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
        }
    }
}
