/*
 * Holds a dialog button listener whose click does nothing, so choosing that button only closes the
 * dialog.
 */
package app.gallery;

import android.content.DialogInterface;

/**
 * Its constructor takes the folder adapter but keeps no reference to it.
 */
public class CancelClickListener implements DialogInterface.OnClickListener {

    public CancelClickListener(NestedFolderAdapter adapter) {}

    @Override
    public void onClick(DialogInterface dialog, int which) {
    }

}
