/*
 * Renames a folder on disk when the rename dialog's positive button is pressed, building the new
 * path from the stored parent path plus the typed name. On success it tells the adapter's
 * FolderActions callback that the data changed; otherwise it shows the adapter's rename error
 * message as a short toast.
 */
package app.thumbnail;

import android.content.DialogInterface;
import android.text.Editable;
import android.widget.EditText;
import android.widget.Toast;

import java.io.File;

public class RenameFolderListener implements DialogInterface.OnClickListener
{
    public final ImageGridAdapter adapter;
    public final EditText nameInput;
    public final String oldPath;
    public final String parentPath;

    /**
     * Create the listener for the rename folder dialog
     */
    public RenameFolderListener(ImageGridAdapter adapter,
                                final EditText nameInput,
                                final String oldPath,
                                final String parentPath) {
        this.adapter = adapter;
        this.nameInput = nameInput;
        this.oldPath = oldPath;
        this.parentPath = parentPath;
    }

    /** Renames the folder supplied at construction to the name entered by the user */
    @Override
    public void onClick(DialogInterface dialog, int which) {
        Editable newName = nameInput.getText();
        File oldDir = new File(oldPath);
        // The name is appended with no separator, so parentPath must already end with one.
        File newDir = new File(parentPath + newName.toString());
        // File.renameTo reports failure by returning false rather than throwing.
        if (oldDir.renameTo(newDir)) {
            adapter.callback.onDataChanged();
        } else {
            Toast.makeText(adapter.context, adapter.renameErrorMessage,
                    Toast.LENGTH_SHORT).show();
        }
    }
}
