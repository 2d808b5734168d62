/*
 * Handles the confirming button of a RAW warning dialog by turning that warning off through
 * ThumbnailGridFragment and then closing the dialog.
 */
package app.viewer;

import android.content.Context;
import android.content.DialogInterface;

import app.thumbnail.ThumbnailGridFragment;

import com.ZaltaZa.slingShotPortfolio.ImageViewer.ViewPagerActivity;

public class ConfirmClickListener implements DialogInterface.OnClickListener {

    /**
     * The activity reference is stored but not used in onClick.
     */
    public final ViewPagerActivity activity;
    public final Context context;

    public ConfirmClickListener(ViewPagerActivity activity, Context c) {
        this.activity = activity;
        this.context = c;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Uses the context given to the constructor, which is the context held by this listener.
        ThumbnailGridFragment.disableRawWarning(context);
        dialog.dismiss();
    }
}
