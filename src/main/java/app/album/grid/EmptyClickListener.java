package app.album.grid;

import android.content.DialogInterface;

/**
 * Button handler that only lets the dialog close; the fragment argument is ignored.
 */
public class EmptyClickListener implements DialogInterface.OnClickListener {
    public EmptyClickListener(AlbumGridFragment fragment) {
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // do nothing
    }
}
