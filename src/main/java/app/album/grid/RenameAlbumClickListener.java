/*
 * Positive-button handler of the rename prompt: it renames oldName to the typed text in both the
 * albums and album_images tables, then either refreshes the owning fragment's albums or shows the
 * supplied error message.
 */
package app.album.grid;

import android.content.DialogInterface;
import android.database.sqlite.SQLiteDatabase;
import android.text.Editable;
import android.widget.EditText;
import android.widget.Toast;

import app.database.AlbumDatabase;

// Rename an album
public class RenameAlbumClickListener implements DialogInterface.OnClickListener {
    public final EditText input;
    public final String oldName;
    public final AlbumGridFragment owner;
    public final String errorMessage;

    public RenameAlbumClickListener(AlbumGridFragment fragment, EditText input, String oldName, String errorMessage) {
        owner = fragment;
        this.input = input;
        this.oldName = oldName;
        this.errorMessage = errorMessage;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        boolean success = true;
        Editable value = input.getText();
        AlbumDatabase db = AlbumDatabase.getInstance(owner.context);
        // One transaction, so a failed second update also undoes the first.
        SQLiteDatabase sql = null;
        try {
            sql = db.getWritableDatabase();
            // Both updates below run inside this transaction.
            sql.beginTransaction();
            db.getWritableDatabase().execSQL(
                    "" +
                            "UPDATE albums " +
                            "SET album_name=? " +
                            "WHERE album_name=?;",
                    new Object[]{value.toString(), oldName}
            );

            // The image rows keep their album link because they get the same new name as the album
            // row.
            db.getWritableDatabase().execSQL(
                    "" +
                            "UPDATE album_images " +
                            "SET album_name=? " +
                            "WHERE album_name=?;",
                    new Object[]{value.toString(), oldName}
            );
            // Only this mark makes endTransaction commit. If an update throws, this line is
            // skipped and endTransaction rolls both updates back.
            sql.setTransactionSuccessful();

        } catch (Exception e) {
            success = false;
        } finally {
            // The check covers a failure in getWritableDatabase, where sql stays null, and in
            // beginTransaction, where no transaction is open.
            if (sql != null && sql.inTransaction())
                sql.endTransaction();
        }
        // Update folder list
        if (success)
            owner.refreshAlbum(false);
        else
            Toast.makeText(owner.context, errorMessage, Toast.LENGTH_SHORT).show();
    }
}
