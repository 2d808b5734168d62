package app.thumbnail;

import android.content.DialogInterface;

/**
 * Class for listening to rename cancel
 */
public class RenameCancelListener implements DialogInterface.OnClickListener
{
    /**
     * Create the listener; the target is not used
     * @param cancelTarget target for listener
     */
    public RenameCancelListener(final ThumbnailGridFragment cancelTarget) {

    }

    /**
     * Cancelling a rename needs no action; the dialog closes itself after the button click.
     */
    @Override
    public void onClick(DialogInterface dialog, int which) {

    }
}
