/*
 * Click listener for an album dialog's cancel button: the constructor ignores the fragment and
 * onClick does nothing.
 */
package app.album.grid;

import android.content.DialogInterface;

public class AlbumDialogCancelListener implements DialogInterface.OnClickListener {

    public AlbumDialogCancelListener(AlbumGridFragment fragment){

    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {

    }

}
