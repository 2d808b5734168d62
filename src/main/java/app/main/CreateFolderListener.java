/*
 * Creates a folder named by the dialog's text field inside the activity's current directory, then
 * navigates into it or shows a short error toast.
 */
package app.main;

import android.content.DialogInterface;
import android.text.Editable;
import android.widget.EditText;
import android.widget.Toast;

import com.ZaltaZa.slingShotPortfolio.PortfolioMain;

import java.io.File;

public class CreateFolderListener implements DialogInterface.OnClickListener {

	public final PortfolioMain portfolioMain;
	public final EditText nameInput;
	
	public CreateFolderListener(PortfolioMain mainActivity, EditText nameInput) {
		this.portfolioMain = mainActivity;
		this.nameInput = nameInput;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		Editable editable = nameInput.getText();
		// This is plain concatenation, so currentDirectory must already end with a separator; an
		// empty name gives the directory itself, which already exists, so mkdir returns false and
		// the toast shows.
		String path = portfolioMain.currentDirectory + editable.toString();
        File newFolder = new File(path);

        // mkdir makes a single level and returns false if the folder exists or its parent is
        // absent.
        if (newFolder.mkdir())
            portfolioMain.navigateIntoFolder(editable.toString());
        else
            Toast.makeText(portfolioMain.appContext, portfolioMain.folderCreateErrorText, Toast.LENGTH_SHORT).show();
	}
}
