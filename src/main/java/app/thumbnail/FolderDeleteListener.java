package app.thumbnail;

import android.content.DialogInterface;
import android.database.sqlite.SQLiteOpenHelper;
import android.widget.Toast;

import app.database.LibraryDatabase;
import app.filetask.ImageUtils;

import java.io.File;

/**
 * Deletes a folder of the current folder after confirming with the user.
 */
public class FolderDeleteListener implements DialogInterface.OnClickListener
{
    public final ThumbnailGridFragment owner;
    public final String folderName;

    /**
     * Create the listener for the delete folder dialog.
     * name of folder to delete.
     */
    public FolderDeleteListener(ThumbnailGridFragment owner, final String folderName) {
        this.owner = owner;
        this.folderName = folderName;
    }

    /** Deletes the folder supplied at construction if it holds no images */
    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Only a folder without images is deleted
        File toBeDeleted = new File(owner.currentFolder + folderName);
        // True when the folder lists any images; such a folder is never deleted.
        boolean hasImages = !(ImageUtils.listImagesSorted(toBeDeleted.getAbsolutePath()).size() == 0);
        // Short-circuit: deleteRecursively runs only for a folder without images.
        boolean deleteFailed = hasImages || !ImageUtils.deleteRecursively(toBeDeleted);
        if (!deleteFailed)
        {
            // Delete the cache dir corresponding to this folder
            final String cacheDir = ImageUtils.getCacheDir(owner.currentFolder + folderName);
            // The cache removal result is ignored; the folder itself is already gone.
            ImageUtils.deleteRecursively(new File(cacheDir + "/" + folderName));
            // Notify that the data changed
            owner.listener.onDataChanged();

            // Update the library database, errors are ignored
            SQLiteOpenHelper database = LibraryDatabase.getInstance(owner.context);
            String folderPath = toBeDeleted.getAbsolutePath() + "/";
            try {
                // Rows are matched by absolute path with a trailing "/". Any exception is
                // swallowed, so a database failure does not undo or report the file deletion.
                database.getWritableDatabase().execSQL("DELETE FROM library WHERE folder_path=?;",
                        new Object[] { folderPath });
            } catch (Exception e) {
            }
        }
        else
        {
            Toast.makeText(owner.context, owner.deleteFolderFailedToast, Toast.LENGTH_LONG).show();
        }
    }
}
