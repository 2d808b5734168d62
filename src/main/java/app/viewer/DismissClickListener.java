/*
 * Dialog button listener that does nothing when clicked. It stores the viewer activity but never
 * uses it.
 */
package app.viewer;

import android.content.DialogInterface;

import com.ZaltaZa.slingShotPortfolio.ImageViewer.ViewPagerActivity;

public class DismissClickListener implements DialogInterface.OnClickListener {

    public final ViewPagerActivity activity;

    public DismissClickListener(ViewPagerActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
    }

}
