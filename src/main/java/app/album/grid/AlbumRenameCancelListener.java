/*
 * Dialog button handler whose click does nothing; the constructor's fragment argument is not
 * stored.
 */
package app.album.grid;

import android.content.DialogInterface;

public class AlbumRenameCancelListener implements DialogInterface.OnClickListener {

		public AlbumRenameCancelListener(AlbumGridFragment fragment) {
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
		}	
	}
