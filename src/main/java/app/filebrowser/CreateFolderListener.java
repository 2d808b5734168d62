package app.filebrowser;

import android.content.DialogInterface;
import android.text.Editable;
import android.widget.EditText;
import android.widget.Toast;

import com.ZaltaZa.slingShotPortfolio.R;

import network.NetworkException;

public class CreateFolderListener implements android.content.DialogInterface.OnClickListener {
    public final StorageKind browser;
    public final EditText nameInput;

    public CreateFolderListener(final StorageKind browser, final EditText nameInput) {
        this.browser = browser;
        this.nameInput = nameInput;
    }

    /**
     * Builds the new folder path from the current path plus the typed name.
     */
    @Override
    public void onClick(final DialogInterface dialogInterface, final int which) {
        final Editable editable = this.nameInput.getText();
        final FileSource source = new FileSource(this.browser.currentPath + editable.toString());
        // Stays true when the file handle is null or the type ordinal is 2. In those cases the
        // browser still navigates to the new path.
        boolean created = true;
        final int ordinal = source.sourceType.ordinal();
        if (ordinal == 1) {                 // network folder
            if (source.smbFile != null) {
                try {
                    source.smbFile.createDirectory();
                } catch (NetworkException salException) {
                    salException.printStackTrace();
                    created = false;
                }
            }
        } else if (ordinal != 2) {          // local folder
            if (source.localFile != null) {
                created = source.localFile.mkdir();
            }
        }
        if (created) {
            // A trailing slash keeps currentPath in directory form, so later names can be appended
            // directly.
            this.browser.navigateTo(this.browser.currentPath + editable + "/");
        } else {
            Toast.makeText(this.browser.context,
                this.browser.context.getResources().getString(R.string.TOAST_FOLDER_CREATE_ERROR), Toast.LENGTH_SHORT)
                .show();
        }
    }
}
