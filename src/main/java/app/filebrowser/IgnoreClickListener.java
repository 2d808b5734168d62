package app.filebrowser;

/**
 * A dialog button listener that does nothing; the host passed in is not kept.
 */
public class IgnoreClickListener implements android.content.DialogInterface.OnClickListener {

    public IgnoreClickListener(final FileBrowserHost parent) {
    }

    public void onClick(final android.content.DialogInterface dialog, final int which) {

    }
}
