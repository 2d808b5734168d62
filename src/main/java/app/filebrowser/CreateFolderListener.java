/*
 * Creates a folder, named by the dialog's text, inside the browser's current path. On success it
 * navigates into the folder; otherwise it shows an error toast. The FileSource kind picks the
 * route: ordinal 1 calls mkdir on its SMB file, ordinal 2 creates nothing, and any other ordinal
 * uses File.mkdir.
 */
package app.filebrowser;

import android.content.DialogInterface;
import android.text.Editable;
import android.widget.EditText;
import android.widget.Toast;

import com.ZaltaZa.slingShotPortfolio.R;

import jcifs.smb.SmbException;

public class CreateFolderListener implements android.content.DialogInterface.OnClickListener {
    public final FileBrowserHost browser;
    public final EditText nameInput;

    public CreateFolderListener(final FileBrowserHost browser, final EditText nameInput) {
        this.browser = browser;
        this.nameInput = nameInput;
    }

    @Override
    public void onClick(final DialogInterface dialogInterface, final int which) {
        final Editable editable = this.nameInput.getText();
        // LAN paths are kept without the "smb://" and the credentials that the network calls need.
        final String prefix = this.browser.sourceType == FileBrowserHost.StorageKind.LAN ? this.browser.smbPrefix() : "";
        // Only the FileSource gets the LAN prefix; navigation below uses the plain path.
        final FileSource source = new FileSource(prefix + this.browser.currentPath + editable.toString());
        boolean created = true;
        final int ordinal = source.sourceType.ordinal();
        if (ordinal == 1) {                 // network folder
            if (source.smbFile != null) {
                // Network calls are refused on the UI thread, so mkdir runs on a worker that is
                // waited for.
                final boolean[] made = { true };
                final Thread worker = new Thread() {
                    // An anonymous thread can write only through a captured final reference, so
                    // the result goes back in a one-element array.
                    @Override
                    public void run() {
                        try {
                            source.smbFile.mkdir();
                        } catch (SmbException e) {
                            e.printStackTrace();
                            made[0] = false;
                        }
                    }
                };
                worker.start();
                try {
                    // join blocks the UI thread until mkdir returns, so the result is ready before
                    // navigation is decided.
                    worker.join();
                } catch (InterruptedException e) {
                    // An interrupted wait counts as a failed creation.
                    made[0] = false;
                }
                created = made[0];
            }
        } else if (ordinal != 2) {          // local folder
            if (source.localFile != null) {
                // mkdir returns false when the folder already exists or its parent is missing,
                // which shows the error toast.
                created = source.localFile.mkdir();
            }
        }
        if (created) {
            // Example: current path "/photos/" and the name "trip" open "/photos/trip/".
            this.browser.navigateTo(this.browser.currentPath + editable + "/");
        } else {
            Toast.makeText(this.browser.context,
                this.browser.context.getResources().getString(R.string.TOAST_FOLDER_CREATE_ERROR), Toast.LENGTH_SHORT)
                .show();
        }
    }
}
