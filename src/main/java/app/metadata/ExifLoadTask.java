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
   * A weak reference keeps a pending load from holding the viewer state alive after it is gone.
   */
  public final WeakReference<ViewPagerActivity.ViewerState> activityRef;

  public ExifLoadTask(ViewPagerActivity.ViewerState activity) {
    this.activityRef = new WeakReference<>(activity);
  }

  @Override
  public PhotoExifInfo doInBackground(String... path) {
    PhotoExifInfo m = null;
    try {
      m = new PhotoExifInfo(path[0]);
    } catch (IOException e) {
      e.printStackTrace();
    }
    return m;
  }

  @Override
  public void onPostExecute(PhotoExifInfo m) {
    // A failed load leaves every view untouched.
    if (m == null) return;
    try {
      if (activityRef != null) {
        ViewPagerActivity.ViewerState activityState = activityRef.get();
        // If the viewer state has already been collected, the result is discarded.
        if (activityState != null) {
          View exifTable = activityState.exifTable;
          ImageView histogramView = activityState.histogramView;

          // The bitmap from getThumbnail goes into the histogram view. A null bitmap keeps
          // whatever that view showed before.
          Bitmap thumb = m.getThumbnail();
          if (thumb != null) {
            histogramView.setImageBitmap(thumb);
          }

          // Fill in the read-only metadata and add it to the layout
          if (m.cameraModel.length() == 0) {
            // Each row is set VISIBLE explicitly because an earlier image may have hidden it. GONE
            // removes an empty row from the layout.
            exifTable.findViewById(R.id.imageInfoCameraModelRow).setVisibility(View.GONE);
          } else {
            exifTable.findViewById(R.id.imageInfoCameraModelRow).setVisibility(View.VISIBLE);
            ((TextView) exifTable.findViewById(R.id.imageInfoCameraModel)).setText(m.cameraModel);
          }
          if (m.dateTime.length() == 0) {
            exifTable.findViewById(R.id.imageInfoDatetimeRow).setVisibility(View.GONE);
          } else {
            exifTable.findViewById(R.id.imageInfoDatetimeRow).setVisibility(View.VISIBLE);
            ((TextView) exifTable.findViewById(R.id.imageInfoDatetime)).setText(m.dateTime);
          }

          if (m.exposure.length() == 0) {
            exifTable.findViewById(R.id.imageInfoExposureRow).setVisibility(View.GONE);
          } else {
            exifTable.findViewById(R.id.imageInfoExposureRow).setVisibility(View.VISIBLE);
            ((TextView) exifTable.findViewById(R.id.imageInfoExposure)).setText(m.exposure);
          }
          if (m.aperture.length() == 0) {
            exifTable.findViewById(R.id.imageInfoApertureRow).setVisibility(View.GONE);
          } else {
            exifTable.findViewById(R.id.imageInfoApertureRow).setVisibility(View.VISIBLE);
            ((TextView) exifTable.findViewById(R.id.imageInfoAperture)).setText(m.aperture);
          }
          if (m.iso.length() == 0) {
            exifTable.findViewById(R.id.imageInfoISORow).setVisibility(View.GONE);
          } else {
            exifTable.findViewById(R.id.imageInfoISORow).setVisibility(View.VISIBLE);
            ((TextView) exifTable.findViewById(R.id.imageInfoISO)).setText(m.iso);
          }
          if (m.focalLength.length() == 0) {
            exifTable.findViewById(R.id.imageInfoFocalLengthRow).setVisibility(View.GONE);
          } else {
            exifTable.findViewById(R.id.imageInfoFocalLengthRow).setVisibility(View.VISIBLE);
            ((TextView) exifTable.findViewById(R.id.imageInfoFocalLength)).setText((m.focalLength == "") ? "-" : m.focalLength);
          }

          if (m.resolutionText().length() == 0) {
            exifTable.findViewById(R.id.imageInfoSizeRow).setVisibility(View.GONE);
          } else {
            exifTable.findViewById(R.id.imageInfoSizeRow).setVisibility(View.VISIBLE);
            ((TextView) exifTable.findViewById(R.id.imageInfoSize)).setText(m.resolutionText());
          }
          // The table is shown even when every row has been hidden.
          activityState.exifTable.setVisibility(View.VISIBLE);

          /* Title */
          String title = m.title;
          View t1 = activityState.metaPanel.findViewById(R.id.imageTitleLabel);
          if (title.length() > 0) {
            ((TextView) activityState.metaPanel.findViewById(R.id.imageTitle)).setText(title);
            t1.setVisibility(View.VISIBLE);
          } else {
            t1.setVisibility(View.GONE);
          }

          /* Caption */
          String caption = m.caption;
          t1 = activityState.metaPanel.findViewById(R.id.imageCaptionLabel);
          if (caption.length() > 0) {
            ((TextView) activityState.metaPanel.findViewById(R.id.imageCaption)).setText(caption);
            t1.setVisibility(View.VISIBLE);
          } else {
            t1.setVisibility(View.GONE);
          }

          // Tags
          String tags = m.tags;
          t1 = activityState.metaPanel.findViewById(R.id.imageTagsLabel);
          if (tags.length() > 0) {
            ((TextView) activityState.metaPanel.findViewById(R.id.imageTags)).setText(tags);
            t1.setVisibility(View.VISIBLE);
          } else {
            t1.setVisibility(View.GONE);
          }
          // A title, caption or tags make the panel visible; this method only ever shows it,
          // never hides it.
          if (title.length() + tags.length() + caption.length() > 0) {
            activityState.metaPanel.setVisibility(View.VISIBLE);
          }
          // These panels become visible only when the viewer has them switched on. Otherwise their
          // current visibility is kept.
          if (activityState.isExifShown()) {
            activityState.metadataPanel.setVisibility(View.VISIBLE);
          }
          if (activityState.isHistogramShown()) {
            histogramView.setVisibility(View.VISIBLE);
          }
        }
      }
    } catch (NullPointerException e) {
      // A null view or field stops the remaining updates, but updates already applied stay on
      // screen.
      e.printStackTrace();
    }
  }
}
