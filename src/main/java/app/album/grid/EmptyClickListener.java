package app.album.grid;

import android.content.DialogInterface;

/**
 * Button handler that only lets the dialog close; the folder dialog argument is ignored.
 */
public class EmptyClickListener implements DialogInterface.OnClickListener {
    public EmptyClickListener(AlbumGridFragment folderDialog) {
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // do nothing
    }
}
