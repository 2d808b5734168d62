/*
 * Positive-button handler of the album grid's name prompt: it adds the typed name through
 * AlbumDatabase and, if addAlbum returns true, asks the owning fragment to refresh its albums;
 * otherwise it shows the create-error toast.
 */
package app.album.grid;

import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.Toast;

import com.ZaltaZa.slingShotPortfolio.R;

import app.database.AlbumDatabase;

// Create an album
public class CreateAlbumClickListener implements DialogInterface.OnClickListener {
    public final EditText input;
    public final AlbumGridFragment owner;

    public CreateAlbumClickListener(AlbumGridFragment fragment, EditText input) {
        owner = fragment;
        this.input = input;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {

        // The name is read when the button is pressed, not when the listener is built.
        String albumName = input.getText().toString();
        boolean success = AlbumDatabase.getInstance(owner.context)
                .addAlbum(albumName);

        if (success)
            owner.refreshAlbum(false);
        else {
            Toast.makeText(owner.context,
                    owner.context.getResources().getString(R.string.TOAST_ALBUM_CREATE_ERROR),
                    Toast.LENGTH_SHORT).show();
        }
    }
}
