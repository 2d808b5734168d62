package app.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ZaltaZa.slingShotPortfolio.R;

/**
 * A custom progress {@link Dialog} with which to show messages while work is processing
 */
public class LoadingDialog extends Dialog {

    /** A reference to the {@link ProgressBar} showing onscreen */
    public ProgressBar progressBar;

    /** The message to show in the TextView above the progress bar */
    public String message = "";

    /** A reference to the TextView to update with a new message */
    public TextView messageView;

    /** A reference to whether this is a determinate progress dialog */
    public boolean determinate = false;

    /** A reference to whether the progress dialog can be cancelled with a button */
    public boolean cancellable = false;


    /**
     * Public constructor sets the Dialog message
     * @param context the context
     * @param message the message to display
     */
    public LoadingDialog(Context context, String message) {
        super(context);
        this.message = message;
    }


    /**
     * Constructor that allows for other options;
     * @param context the context
     * @param message the message to display
     * @param determinate if true, the bar is set to determinate with a maximum of 100 so that
     * progress updates can be made. If false, the bar stays indeterminate
     * @param cancellable whether the progress dialog can be cancelled by the user while processing
     */
    public LoadingDialog(Context context, String message, boolean determinate, boolean cancellable)
    {
        super(context);
        this.message = message;
        this.determinate = determinate;
        this.cancellable = cancellable;
    }


    /**
     * @param message the message to show on the Dialog
     */
    public void setMessage(String message) {
        this.message = message;
        // Before onCreate, messageView is null. The message is stored and shown once the view
        // exists.
        if (messageView != null)
            messageView.setText(message);
    }


    /**
     * Sets the intermediate progress value
     * @param progress the progress value out of 100
     */
    public void setProgress(int progress) {
        // progressBar is only assigned when determinate is set, so indeterminate dialogs ignore
        // progress updates.
        if (!determinate)
            return;

        progressBar.setProgress(progress);
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.picview_progress_dialog);
        // The back key cannot close the dialog. Only the cancel button, shown when cancellable is
        // set, closes it.
        setCancelable(false);
        messageView = (TextView)findViewById(R.id.messageTextView);
        messageView.setText(message);

        // set up progress bar state
        if (determinate) {
            progressBar = (ProgressBar)findViewById(R.id.progressDialogProgressBar);
            progressBar.setIndeterminate(false);
            // The maximum is 100, so progress is a percentage. For example, 50 fills half the bar.
            progressBar.setMax(100);
        }

        // set up cancel button state
        if (cancellable) {
            Button cancelButton = (Button)findViewById(R.id.progressDialogCancelButton);
            cancelButton.setVisibility(View.VISIBLE);
            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // cancel() dismisses the dialog and fires any OnCancelListener set by the
                    // caller.
                    cancel();
                }
            });
        }
    }
}
