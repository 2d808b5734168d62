/*
 * Builds, as a Runnable, an alert for a file that already exists during a copy or move. It hands
 * the user's choice back to the CopyMoveTask by setting its conflictPolicy and then opening its
 * pauseGate. The dialog uses the task's activity as its context, so run has to execute on that
 * activity's UI thread.
 */
package app.filebrowser;

import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import app.filetask.ConflictPolicy;

import com.ZaltaZa.slingShotPortfolio.R;

/**
 * Dialog to ask user to overwrite or skip a file on copy/move-ops
 * 
 */

public class OverwriteDialog implements Runnable {
    public final CopyMoveTask task;
    public final String fileName;
    public OverwriteDialog(CopyMoveTask task, String fileName) {
        this.task = task;
        this.fileName = fileName;
    }

    /**
     * Each button stores a ConflictPolicy on the task before reopening its gate (pauseGate.open()).
     * Back or a tap outside answers as Cancel does.
     */
    @Override
    public void run() {
        View rv = View.inflate(task.activity, R.layout.picview_file_exists, null);

        // The string resource is a format string whose placeholder receives fileName.
        String text = String.format(
                task.activity.getResources().getString(R.string.TOAST_FILE_EXISTS),
                fileName);

        TextView fileExistsText = (TextView) rv.findViewById(R.id.fileExistsText);
        fileExistsText.setText(text);

        // When checked, the "apply to all" box turns Overwrite into overwrite_all and Skip into
        // skip_all. Cancel ignores it.
        final CheckBox checkAll = (CheckBox) rv.findViewById(R.id.fileExistsActionAll);

        AlertDialog dlg = new AlertDialog.Builder(
                task.activity).create();
        dlg.setView(rv);

        dlg.setButton(AlertDialog.BUTTON_POSITIVE, "Overwrite",
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog,
                                        int which) {
                        task.conflictPolicy = checkAll.isChecked() ? ConflictPolicy.overwrite_all
                                : ConflictPolicy.overwrite;
                        // The policy is written before open, so whatever the gate releases reads
                        // the new choice.
                        task.pauseGate.open();

                    }
                });

        dlg.setButton(AlertDialog.BUTTON_NEGATIVE, "Cancel",
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog,
                                        int which) {
                        // cancel all
                        task.conflictPolicy =ConflictPolicy.cancel;
                        task.pauseGate.open();

                    }
                });

        dlg
                .setButton(AlertDialog.BUTTON_NEUTRAL, "Skip",
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(
                                    DialogInterface dialog,
                                    int which) {
                                task.conflictPolicy =
                                        checkAll.isChecked() ? ConflictPolicy.skip_all
                                                : ConflictPolicy.skip;
                                task.pauseGate.open();

                            }
                        });

        dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                // Back or an outside tap presses no button, so this listener is the only place the
                // policy is set and the gate opened in that case.
                task.conflictPolicy = ConflictPolicy.cancel;
                task.pauseGate.open();
            }
        });

        dlg.show();
    }
}
