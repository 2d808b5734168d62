package app.thumbnail;

import android.content.DialogInterface;
import android.view.ActionMode;
import android.widget.Toast;

import app.database.LibraryDatabase;
import app.filetask.ImageUtils;

import java.util.ArrayList;

/**
 * Listener for the delete confirm option
 *
 * Supplied with a ThumbnailGridFragment, an array list and an actionMode object
 */
public class DeleteConfirmListener implements DialogInterface.OnClickListener
{
    public final ThumbnailGridFragment owner;
    public final ArrayList selectedItems;
    public final ActionMode actionMode;

    /**
     * Initialize this listener with the given object activated on confirm
     * @param owner instance on which this will be called
     */
    public DeleteConfirmListener(ThumbnailGridFragment owner, final ArrayList selectedItems, final ActionMode actionMode) {
        this.owner = owner;
        this.selectedItems = selectedItems;
        this.actionMode = actionMode;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        ArrayList<Integer> removeList = new ArrayList<Integer>();
        ImageGridAdapter adapter = owner.adapter;

        // first remove it from file system and database
        final LibraryDatabase database = LibraryDatabase.getInstance(owner.context);
        // Iterates over a snapshot of the selection. Each entry is an adapter position, and the
        // database row is removed only after its file was deleted.
        for (Object pos : selectedItems.toArray()) {
            int position = (Integer) pos;
            String filePath = (String) adapter.getItem(position);

            // Only positions whose file was deleted go into removeList, so failed items stay in
            // the grid and in the database.
            if (ImageUtils.deleteImage(filePath))
            {
                removeList.add(position);
                database.deleteImage(filePath);
            }
        }

        // The success toast needs every selected item deleted. One failure shows the generic
        // failure toast, even though the others were removed.
        if (removeList.size() == selectedItems.size()) { // deleting was a success
            Toast.makeText(owner.context, String.format(owner.deleteSuccessToast, Integer.valueOf(selectedItems.size())),
                    Toast.LENGTH_LONG).show();
        }
        else { // at least one does not exist or something is wrong
            Toast.makeText(owner.context, owner.deleteFailedToast, Toast.LENGTH_LONG).show();
        }

        // refresh the grid
        adapter.removePositions(removeList);
        owner.listener.onImagesModified();
        actionMode.finish();
    }
}
