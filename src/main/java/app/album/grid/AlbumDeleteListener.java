/*
 * Dialog button handler that deletes one album by name from the albums table and its rows from
 * album_images, then either refreshes the owning fragment or shows the failure message it was
 * given.
 */
package app.album.grid;

import android.content.DialogInterface;
import android.database.sqlite.SQLiteOpenHelper;
import android.widget.Toast;

import app.database.AlbumDatabase;

public class AlbumDeleteListener implements DialogInterface.OnClickListener {

	public final String failureMessage;
	public final String albumName;
	public final AlbumGridFragment owner;
	
	public AlbumDeleteListener(AlbumGridFragment fg, String name, String failureMessage) {
		this.owner = fg;
		this.albumName = name;
		this.failureMessage = failureMessage;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		SQLiteOpenHelper database = AlbumDatabase.getInstance(owner.context);
		boolean deleteOK = false;
		try {
			//Remove the album and all its image entries
			database.getWritableDatabase().execSQL("DELETE FROM albums WHERE album_name=?", new Object[] { albumName });
			database.getWritableDatabase().execSQL("DELETE FROM album_images WHERE album_name=?", new Object[] { albumName });
			// Only reached when both statements ran without throwing; an exception from either
			// leaves the flag false and falls through to the toast.
			deleteOK = true;
		} catch (Exception e) {
		}
		if (deleteOK)
		{
			owner.refreshAlbum(false);
		}
		else
		{
			Toast.makeText(owner.context, failureMessage, Toast.LENGTH_LONG).show();
		}
	}	
}
