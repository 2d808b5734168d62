/*
 * Shows the overwrite prompt on the UI thread for FileCopyTask and passes the answer back to its
 * waiting worker. FileCopyTask posts this with runOnUiThread while its worker blocks on pauseGate.
 * Each button, and cancelling the dialog, first writes conflictPolicy on the owner and then opens
 * the gate. Because open and awaitOpen take the same lock, the woken worker sees the new policy.
 */
package app.filetask;

import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.ZaltaZa.slingShotPortfolio.R;

public class FileExistsDialog implements Runnable {

    public final FileCopyTask owner;
    public final String fileName;

    public FileExistsDialog(FileCopyTask owner, String fileName) {
        this.owner = owner;
        this.fileName = fileName;
    }

    @Override
    public void run() {
        // Ask user for action
        View v = View.inflate(owner.activity, R.layout.picview_file_exists, null);
        String format = owner.activity.getResources().getString(R.string.TOAST_FILE_EXISTS);
        // fileName holds the full destination path passed by FileCopyTask.
        String message = String.format(format, fileName);
        ((TextView) v.findViewById(R.id.fileExistsText)).setText(message);
        // When checked, Overwrite and Skip store overwrite_all and skip_all, which stop later
        // prompts; Cancel ignores it.
        final CheckBox globalCheckBox = (CheckBox) v.findViewById(R.id.fileExistsActionAll);

        AlertDialog alert = (new AlertDialog.Builder(owner.activity)).create();
        alert.setView(v);
        alert.setButton(DialogInterface.BUTTON_POSITIVE, "Overwrite", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                owner.conflictPolicy = globalCheckBox.isChecked() ? ConflictPolicy.overwrite_all : ConflictPolicy.overwrite;
                // The policy is set before open so that the woken worker reads the new value
                // rather than the old one.
                owner.pauseGate.open();
            }
        });
        alert.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Cancel copy task
                owner.conflictPolicy = ConflictPolicy.cancel;
                owner.pauseGate.open();
            }
        });
        alert.setButton(DialogInterface.BUTTON_NEUTRAL, "Skip", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                owner.conflictPolicy = globalCheckBox.isChecked() ? ConflictPolicy.skip_all : ConflictPolicy.skip;
                owner.pauseGate.open();
            }
        });
        // Back or a tap outside answers as Cancel does, so the task does not wait forever
        alert.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                owner.conflictPolicy = ConflictPolicy.cancel;
                owner.pauseGate.open();
            }
        });
        alert.show();
    }

}
