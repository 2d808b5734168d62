package app.thumbnail;

import android.content.DialogInterface;
import android.text.Editable;
import android.widget.EditText;
import android.widget.Toast;

import app.database.LibraryDatabase;
import app.filetask.ImageUtils;

import java.io.File;

/**
 * Renames a folder of the current folder, its cache dir, bookmark and library entries.
 */
public class RenameFolderMetadataListener implements DialogInterface.OnClickListener
{
    public final ThumbnailGridFragment owner;
    public final EditText nameInput;
    public final String oldName;

    /**
     * Create the listener for the rename folder dialog
     */
    public RenameFolderMetadataListener(ThumbnailGridFragment fragment,final EditText nameInput,
                                        final String oldName) {
        this.owner = fragment;
        this.nameInput = nameInput;
        this.oldName = oldName;
    }

    /** Renames the folder supplied at construction to the name entered by the user */
    @Override
    public void onClick(DialogInterface dialog, int which) {
        Editable newName = nameInput.getText();
        // Paths are plain concatenation, so currentFolder must end with a separator, e.g. "/pics/"
        // + "old" gives "/pics/old".
        String oldPath = owner.currentFolder + oldName;
        String newPath = owner.currentFolder + newName.toString();
        File oldDir = new File(oldPath);
        File newDir = new File(newPath);
        if (oldDir.renameTo(newDir)) {
            // Rename success! Move the cache and update the folder list.
            final String cacheDir = ImageUtils.getCacheDir(oldPath);
            // Both cache dirs sit under the cache root computed from the old path, named after the
            // folder.
            File oldCacheDir = new File(cacheDir + "/" + oldName);
            File newCacheDir = new File(cacheDir + "/" + newName.toString());
            // Any old cache dir with the new folder's name is no longer valid - delete
            if (newCacheDir.exists()) {
                ImageUtils.deleteRecursively(newCacheDir);
            }
            // The result of the cache move is ignored; the folder rename stands either way.
            oldCacheDir.renameTo(newCacheDir);

            // Update the bookmarked folder list if needed
            int bookmarkedIndex = owner.bookmarkedFolders.indexOf(oldPath + "/");
            // Bookmarks are stored with a trailing "/", so both the lookup and the replacement
            // append it.
            if (bookmarkedIndex >= 0) {
                owner.bookmarkedFolders.set(bookmarkedIndex, newPath + "/");
            }

            // Notify that the data changed
            owner.listener.onDataChanged();

            // Update the library database
            LibraryDatabase database = LibraryDatabase.getInstance(owner.context);
            // Library rows key folders by absolute path ending in "/", the same form used on
            // delete.
            database.moveFolder(oldDir.getAbsolutePath() + "/", newDir.getAbsolutePath() + "/");
        }
        else {
            Toast.makeText(owner.context, owner.renameErrorToast, Toast.LENGTH_SHORT).show();
        }
    }
}
