package app.album.grid;

import android.content.DialogInterface;

/**
 * Cancel handler that does nothing. The fragment argument is ignored.
 */
public class DeleteCancelListener implements DialogInterface.OnClickListener {
	public DeleteCancelListener(AlbumFragment fg) {
	}

	@Override
	public void onClick(DialogInterface arg0, int arg1) {
	}	
}
