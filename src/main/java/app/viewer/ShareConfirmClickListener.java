package app.viewer;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.ZaltaZa.slingShotPortfolio.ImageViewer.ViewPagerActivity;

import java.io.File;

/*
ShareConfirmClickListener:
OK of the viewer's raw-share warning: shares the file anyway, with the same ACTION_SEND chooser
the viewer builds for other files.
*/
public class ShareConfirmClickListener implements DialogInterface.OnClickListener {

    public final ViewPagerActivity activity;
    public final File file;
    public final String shareTitle;

    public ShareConfirmClickListener(ViewPagerActivity activity, File file, String shareTitle) {
        this.activity = activity;
        this.file = file;
        this.shareTitle = shareTitle;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        Intent shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND);
        shareIntent.setType("image/*");
        shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
        activity.startActivity(Intent.createChooser(shareIntent, shareTitle));
    }
}
