/*
 * Dialog button handler whose click does nothing; the constructor ignores its fragment argument.
 */
package app.album.grid;

import android.content.DialogInterface;

public class DeleteCancelListener implements DialogInterface.OnClickListener {
	public DeleteCancelListener(AlbumGridFragment fg) {
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
	}	
}
