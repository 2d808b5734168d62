package app.thumbnail;

import android.content.DialogInterface;

/**
 * Class for listening to the delete cancel event.
 */
public class DeleteCancelListener implements DialogInterface.OnClickListener
{
    /**
     * Create the listener; the target is not used
     * @param cancelTarget target for listener
     */
    public DeleteCancelListener(final ThumbnailGridFragment cancelTarget) {

    }

    /** do nothing if invoked */
    @Override
    public void onClick(DialogInterface dialog, int which) {

    }
}
