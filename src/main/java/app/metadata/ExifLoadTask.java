/*
 * Reads an image's metadata off the UI thread and then copies it into the viewer's views on the UI
 * thread. doInBackground builds a PhotoExifInfo from the first path argument and returns null if
 * that throws an IOException. onPostExecute then gets the viewer state through a weak reference
 * and fills the EXIF rows, the histogram image and the title, caption and tags panel. Which panels
 * end up visible depends on the values it finds and on the viewer's own isExifShown and
 * isHistogramShown toggles.
 */
package app.metadata;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.ZaltaZa.slingShotPortfolio.ImageViewer.ViewPagerActivity;
import com.ZaltaZa.slingShotPortfolio.R;

import java.io.IOException;
import java.lang.ref.WeakReference;

/**
 * Loads the metadata of an image in the background and fills the viewer's
 * EXIF table, histogram view and title/caption/tags panel with it.
 */
public class ExifLoadTask extends AsyncTask<String,Integer,PhotoExifInfo> {

  /**
   * Held weakly so a task that finishes late does not keep the viewer state alive; once it is
   * collected, get() returns null and every view update is skipped.
   */
  public final WeakReference<ViewPagerActivity.ViewerState> activityRef;

  public ExifLoadTask(ViewPagerActivity.ViewerState activity) {
    this.activityRef = new WeakReference<>(activity);
  }

  @Override
  public PhotoExifInfo doInBackground(String... path) {
    // Only path[0] is read; any further arguments are ignored. If the constructor throws an
    // IOException, meta stays null and null is returned.
    PhotoExifInfo meta = null;
    try {
      meta = new PhotoExifInfo(path[0]);
    } catch (IOException e) {
      e.printStackTrace();
    }
    return meta;
  }

  @Override
  public void onPostExecute(PhotoExifInfo meta) {
    // A failed read leaves every view exactly as it was.
    if (meta == null) return;
    try {
      if (activityRef != null) {
        ViewPagerActivity.ViewerState activityState = activityRef.get();
        if (activityState != null) {
          View exifTable = activityState.exifTable;
          ImageView histogramView = activityState.histogramView;

          // The bitmap from getHistogram goes into the histogram view. A null bitmap keeps
          // whatever that view showed before.
          Bitmap histogram = meta.getHistogram();
          if (histogram != null) {
            histogramView.setImageBitmap(histogram);
          }

          // Fill in the read-only metadata and add it to the layout
          if (meta.cameraModel.length() == 0) {
            // Each field is assumed non-null: length() on a null field throws, and the catch at
            // the end then skips all the updates after it.
            exifTable.findViewById(R.id.imageInfoCameraModelRow).setVisibility(View.GONE);
          } else {
            exifTable.findViewById(R.id.imageInfoCameraModelRow).setVisibility(View.VISIBLE);
            ((TextView) exifTable.findViewById(R.id.imageInfoCameraModel)).setText(meta.cameraModel);
          }
          // Every row is set to either GONE or VISIBLE on each run, never left unchanged, so a row
          // hidden for one result shows again when the next result has a value.
          if (meta.dateTime.length() == 0) {
            exifTable.findViewById(R.id.imageInfoDatetimeRow).setVisibility(View.GONE);
          } else {
            exifTable.findViewById(R.id.imageInfoDatetimeRow).setVisibility(View.VISIBLE);
            ((TextView) exifTable.findViewById(R.id.imageInfoDatetime)).setText(meta.dateTime);
          }

          if (meta.exposure.length() == 0) {
            exifTable.findViewById(R.id.imageInfoExposureRow).setVisibility(View.GONE);
          } else {
            exifTable.findViewById(R.id.imageInfoExposureRow).setVisibility(View.VISIBLE);
            ((TextView) exifTable.findViewById(R.id.imageInfoExposure)).setText(meta.exposure);
          }
          if (meta.aperture.length() == 0) {
            exifTable.findViewById(R.id.imageInfoApertureRow).setVisibility(View.GONE);
          } else {
            exifTable.findViewById(R.id.imageInfoApertureRow).setVisibility(View.VISIBLE);
            ((TextView) exifTable.findViewById(R.id.imageInfoAperture)).setText(meta.aperture);
          }
          if (meta.iso.length() == 0) {
            exifTable.findViewById(R.id.imageInfoISORow).setVisibility(View.GONE);
          } else {
            exifTable.findViewById(R.id.imageInfoISORow).setVisibility(View.VISIBLE);
            ((TextView) exifTable.findViewById(R.id.imageInfoISO)).setText(meta.iso);
          }
          if (meta.focalLength.length() == 0) {
            exifTable.findViewById(R.id.imageInfoFocalLengthRow).setVisibility(View.GONE);
          } else {
            exifTable.findViewById(R.id.imageInfoFocalLengthRow).setVisibility(View.VISIBLE);
            ((TextView) exifTable.findViewById(R.id.imageInfoFocalLength)).setText((meta.focalLength == "") ? "-" : meta.focalLength);
          }

          // resolutionText() is called twice here, once for the emptiness test and once for the
          // text.
          if (meta.resolutionText().length() == 0) {
            exifTable.findViewById(R.id.imageInfoSizeRow).setVisibility(View.GONE);
          } else {
            exifTable.findViewById(R.id.imageInfoSizeRow).setVisibility(View.VISIBLE);
            ((TextView) exifTable.findViewById(R.id.imageInfoSize)).setText(meta.resolutionText());
          }
          // The table is shown even when every row in it was set to GONE.
          activityState.exifTable.setVisibility(View.VISIBLE);

          /* Title */
          String title = meta.title;
          // An empty title only hides the label; the title text view is not cleared, so it keeps
          // whatever text it had before. The caption and tags blocks below behave the same way.
          View label = activityState.metaPanel.findViewById(R.id.imageTitleLabel);
          if (title.length() > 0) {
            ((TextView) activityState.metaPanel.findViewById(R.id.imageTitle)).setText(title);
            label.setVisibility(View.VISIBLE);
          } else {
            label.setVisibility(View.GONE);
          }

          /* Caption */
          String caption = meta.caption;
          label = activityState.metaPanel.findViewById(R.id.imageCaptionLabel);
          if (caption.length() > 0) {
            ((TextView) activityState.metaPanel.findViewById(R.id.imageCaption)).setText(caption);
            label.setVisibility(View.VISIBLE);
          } else {
            label.setVisibility(View.GONE);
          }

          // Tags
          String tags = meta.tags;
          label = activityState.metaPanel.findViewById(R.id.imageTagsLabel);
          if (tags.length() > 0) {
            ((TextView) activityState.metaPanel.findViewById(R.id.imageTags)).setText(tags);
            label.setVisibility(View.VISIBLE);
          } else {
            label.setVisibility(View.GONE);
          }
          // A title, caption or tags make the panel visible; this method only ever shows it,
          // never hides it.
          if (title.length() + tags.length() + caption.length() > 0) {
            activityState.metaPanel.setVisibility(View.VISIBLE);
          }
          // The metadata panel and the histogram view are only ever made visible here, never
          // hidden, and only when the viewer's toggles ask for them.
          if (activityState.isExifShown()) {
            activityState.metadataPanel.setVisibility(View.VISIBLE);
          }
          if (activityState.isHistogramShown()) {
            histogramView.setVisibility(View.VISIBLE);
          }
        }
      }
    } catch (NullPointerException e) {
      // Catches a NullPointerException from a missing view or a null field; whatever came before
      // it has already been applied, and the rest is skipped.
      e.printStackTrace();
    }
  }
}
