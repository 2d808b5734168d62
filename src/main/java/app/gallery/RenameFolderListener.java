/*
 * Renames a folder on disk when the dialog's OK button is pressed. If the rename succeeds, it
 * moves the folder's records in LibraryDatabase and replaces the path in the adapter's folders
 * list. If it fails, it shows the adapter's rename error message.
 */
package app.gallery;

import android.content.DialogInterface;
import android.text.Editable;
import android.widget.EditText;
import android.widget.Toast;

import app.database.LibraryDatabase;

import java.io.File;

public class RenameFolderListener implements DialogInterface.OnClickListener {

    public final NestedFolderAdapter adapter;
    public final EditText input;
    public final String oldPath;
    public final String parentPath;

    public RenameFolderListener(NestedFolderAdapter adapter, EditText input,
                                String oldPath, String parentPath) {
        this.adapter = adapter;
        this.input = input;
        this.oldPath = oldPath;
        this.parentPath = parentPath;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        Editable newVal = input.getText();
        File currDirectory = new File(oldPath);
        // The new path is the parent path followed by the typed name. For example, parent
        // "/sdcard/Pics/" and input "Rome" give "/sdcard/Pics/Rome".
        File newDirectory = new File(parentPath + newVal.toString());
        // renameTo returns false when the rename fails. No database or list change happens in that
        // case.
        if (currDirectory.renameTo(newDirectory)) {
            LibraryDatabase db = LibraryDatabase.getInstance(adapter.context);
            // Folder paths here carry a trailing slash and getAbsolutePath returns none, so one is
            // appended. For example, "/sdcard/Pics/Trip" becomes "/sdcard/Pics/Trip/".
            db.moveFolder(currDirectory.getAbsolutePath() + "/",
                    newDirectory.getAbsolutePath() + "/");
            int idx = adapter.folders.indexOf(currDirectory.getAbsolutePath() + "/");
            // If the old path is not found in folders, the list is left unchanged, and the adapter
            // is still refreshed.
            if (idx >= 0) {
                adapter.folders.set(idx, newDirectory.getAbsolutePath() + "/");
            }
            adapter.notifyDataSetChanged();
        } else {
            Toast.makeText(adapter.context,
                    adapter.renameErrorMessage,
                    Toast.LENGTH_SHORT)
                    .show();
        }
    }
}
