/*
 * Positive-button handler of the name prompt opened from AlbumSelectDialog: it adds the typed
 * album and, on success, reloads that dialog's list with the new name checked and scrolled to; on
 * failure it shows the create-error toast.
 */
package app.album.grid;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.text.Editable;
import android.widget.EditText;
import android.widget.Toast;

import com.ZaltaZa.slingShotPortfolio.R;

import app.database.AlbumDatabase;

// Create new album
public class NewAlbumClickListener implements DialogInterface.OnClickListener {
    public final AlbumSelectDialog albumDialog;
    public final EditText input;
    public final Context context;

    public NewAlbumClickListener(AlbumSelectDialog albumDialog, EditText input, Context context) {
        this.albumDialog = albumDialog;
        this.input = input;
        this.context = context;
    }

    @Override
    public void onClick(DialogInterface dialog, int id) {
        // Captured as final so the Runnable can read the name later.
        final Editable name = input.getText();
        boolean success = AlbumDatabase.getInstance(albumDialog.context)
                .addAlbum(name.toString());
        if (success) {
            // This cast requires the dialog to have been built with an Activity context.
            Activity a = (Activity) albumDialog.context;
            a.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Passing the new name makes updateAlbumList add it to the checked albums.
                    AlbumSelectDialog.refreshAlbums(albumDialog, name.toString());
                }
            });
        } else {
            Toast.makeText(context,
                    context.getResources().getString(R.string.TOAST_ALBUM_CREATE_ERROR),
                    Toast.LENGTH_SHORT).show();
        }
    }

}
