package app.thumbnail;

import android.content.DialogInterface;

/**
 * Class for listening to folder delete cancel
 */
public class FolderDeleteCancelListener implements DialogInterface.OnClickListener
{
    /**
     * Create the listener; the target is not used
     * @param cancelTarget target for listener
     */
    public FolderDeleteCancelListener(final ThumbnailGridFragment cancelTarget) {

    }

    /**
     * Cancelling needs no action; the dialog dismisses itself after a button click.
     */
    @Override
    public void onClick(DialogInterface dialog, int which) {

    }
}
