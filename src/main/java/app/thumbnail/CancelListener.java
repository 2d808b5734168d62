package app.thumbnail;

import android.content.DialogInterface;

/**
 * Negative button of the rename folder dialog; the adapter argument is not stored.
 */
public class CancelListener implements DialogInterface.OnClickListener
{
    /**
     * Create the listener for the rename folder dialog
     */
    public CancelListener(final ImageGridAdapter adapter) {

    }


    /** Do nothing since the rename was cancelled by the user  */
    @Override
    public void onClick(DialogInterface dialog, int which) {

    }
}
