/*
 * Negative-button handler for the new-album name prompt; pressing it does nothing, so the prompt
 * just closes.
 */
package app.album.grid;

import android.content.DialogInterface;

// Cancel Dialog
public class CancelClickListener implements DialogInterface.OnClickListener {
    public final AlbumSelectDialog albumDialog;

    public CancelClickListener(AlbumSelectDialog albumDialog) {
        this.albumDialog = albumDialog;
    }

    @Override
    public void onClick(DialogInterface dialog, int id) {
        // do nothing
    }
}
