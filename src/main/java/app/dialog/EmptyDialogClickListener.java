package app.dialog;

import android.content.DialogInterface;

/**
 * Empty click listener for dialog buttons
 */
public class EmptyDialogClickListener implements DialogInterface.OnClickListener {

    /** A reference to the owner */
    public final ExportDialogBase owner;


    /**
     * Sole constructor
     * @param owner the owner
     */
    public EmptyDialogClickListener(ExportDialogBase owner) {
        // The owner is kept but is not used by the click handler.
        this.owner = owner;
    }


    /**
     * Does nothing, so pressing the button only closes the dialog.
     */
    @Override
    public void onClick(DialogInterface dialog, int which) {
        // nothing to do
    }
}
