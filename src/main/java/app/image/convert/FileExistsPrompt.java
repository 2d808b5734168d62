package app.image.convert;

import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import app.filetask.ConflictPolicy;

import com.ZaltaZa.slingShotPortfolio.R;

/**
 * Runs on the UI thread while the convert worker waits on task.prompt. Each button, and a cancel
 * of the prompt, must set overwriteChoice before opening the gate, because the worker reads it as
 * soon as it wakes.
 */
public class FileExistsPrompt implements Runnable {

    public final BaseConvertTask task;
    public final String fileName;

    public FileExistsPrompt(BaseConvertTask task, String fileName) {
        this.task = task;
        this.fileName = fileName;
    }

    @Override
    public void run() {
        View view = View.inflate(task.activity, R.layout.picview_file_exists, null);

        String text = String.format(task.activity.getResources().getString(R.string.TOAST_FILE_EXISTS), fileName);
        ((TextView) view.findViewById(R.id.fileExistsText)).setText(text);
        // With the box ticked, Overwrite and Skip become overwrite_all and skip_all, which apply
        // to every later conflict without prompting.
        final CheckBox allBox = (CheckBox) view.findViewById(R.id.fileExistsActionAll);

        AlertDialog dlg = new AlertDialog.Builder(task.activity).create();

        dlg.setView(view);
        dlg.setButton(DialogInterface.BUTTON_POSITIVE, "Overwrite",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        task.overwriteChoice = allBox.isChecked() ?
                                ConflictPolicy.overwrite_all : ConflictPolicy.overwrite;
                        task.prompt.open();
                    }
                });
        dlg.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Cancel ignores the box; the worker gets a cancel result and stops the
                        // export.
                        task.overwriteChoice = ConflictPolicy.cancel;
                        task.prompt.open();
                    }
                });
        dlg.setButton(DialogInterface.BUTTON_NEUTRAL, "Skip",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        task.overwriteChoice = allBox.isChecked() ?
                                ConflictPolicy.skip_all : ConflictPolicy.skip;
                        task.prompt.open();
                    }
                });
        // The back key or a tap outside cancels the prompt: it answers as the Cancel button, so
        // the waiting worker wakes.
        dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                task.overwriteChoice = ConflictPolicy.cancel;
                task.prompt.open();
            }
        });
        dlg.show();
    }


}
