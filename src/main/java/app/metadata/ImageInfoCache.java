/*
 * All state sits on INSTANCE: four weak maps from views to the image key each shows, a
 * soft-reference cache of ImageInfo by key and a five-thread executor, which callers fill, read
 * and submit to; clearCaches empties every map. bindItemView copies one ImageInfo onto an item's
 * views: colour label, rating, file name and, for list rows, the info text.
 */
package app.metadata;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.ZaltaZa.slingShotPortfolio.R;

import java.lang.ref.SoftReference;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/*
  Singleton that remembers which image key each view currently shows,
  keeps a soft cache of loaded ImageInfo objects and binds an ImageInfo
  to the views of a list or grid item.
*/

public enum ImageInfoCache {
  /**
   * Enum singleton: the JVM creates exactly one instance, lazily and thread-safely.
   */
  INSTANCE;

  public Context context;
  /**
   * Weak keys let views that the UI has dropped fall out of these maps. Each value is the image
   * key last bound to that view.
   */
  public Map<TextView, String> textKeys = Collections.synchronizedMap(new WeakHashMap<TextView, String>());
  public Map<TextView, String> infoTextKeys = Collections.synchronizedMap(new WeakHashMap<TextView, String>());
  
  public Map<RatingBar, String> ratingKeys = Collections.synchronizedMap(new WeakHashMap<RatingBar, String>());

  public Map<ImageView, String> imageKeys = Collections.synchronizedMap(new WeakHashMap<ImageView, String>());

  /**
   * This is a plain, unsynchronized map. The garbage collector may clear a SoftReference under
   * memory pressure, so a present entry can still yield null.
   */
  public final Map<String, SoftReference<ImageInfo>> cache=new HashMap<String, SoftReference<ImageInfo>>();
  /**
   * At most five loads run at once, and further tasks wait in the queue.
   */
  public final ExecutorService executor=Executors.newFixedThreadPool(5);

  /**
   * Only the maps are emptied; tasks queued on or running in the executor carry on.
   */
  public void clearCaches() {
    cache.clear();
    textKeys.clear();
    ratingKeys.clear();
    imageKeys.clear();
    infoTextKeys.clear();
  }
  
  /**
   * nameView, ratingBar and colorLabelView must be non-null whenever info is; only infoTextView
   * may be null.
   */
  public final void bindItemView(ImageInfo info, TextView nameView, 
                           RatingBar ratingBar, ImageView colorLabelView, TextView infoTextView) {
    // A null ImageInfo leaves every view as it was last bound.
    if (info == null) return;
    // The switch has no default, so any other label value keeps this transparent resource while
    // the view stays visible.
    int colorResource = R.color.transparent;
    // A null label is treated like none and hides the view.
    if (info.colorLabel != null && 
        info.colorLabel != PhotoMeta.ColorLabel.none) {
      colorLabelView.setVisibility(View.VISIBLE);
      colorLabelView.setImageBitmap(null);
      // Without an info text (grid cell) a circle is shown, otherwise a plain color
      switch(info.colorLabel) {
      case red:
        if (infoTextView == null) {
          colorResource = R.drawable.color_label_circle_red;
        }
        else {
          colorResource = R.color.label_red;
        }
        break;
      case yellow:
        if (infoTextView == null) {
          colorResource = R.drawable.color_label_circle_yellow;
        }
        else {
          colorResource = R.color.label_yellow;
        }
        break;
      case green:
        if (infoTextView == null) {
          colorResource = R.drawable.color_label_circle_green;
        }
        else {
          colorResource = R.color.label_green;
        }
        break;
      case blue:
        if (infoTextView == null) {
          colorResource = R.drawable.color_label_circle_blue;
        }
        else {
          colorResource = R.color.label_blue;
        }
        break;
      case purple:
        if (infoTextView == null) {
          colorResource = R.drawable.color_label_circle_purple;
        }
        else {
          colorResource = R.color.label_purple;
        }
        break;
      };
      // For example a red label in a list row (infoTextView given) shows the label_red colour; in
      // a grid cell it shows the red circle drawable.
      colorLabelView.setImageResource(colorResource);
    }
    else {
      // INVISIBLE rather than GONE keeps the space reserved, so the item layout does not shift.
      colorLabelView.setVisibility(View.INVISIBLE);
    }
    // The null check must come first, because comparing a null boxed rating with 0 would throw.
    if (info.rating == null || info.rating == 0) {
      // INVISIBLE keeps the bar's space, so unrated items line up with rated ones.
      ratingBar.setVisibility(View.INVISIBLE);
    }
    else {
      // The boxed rating is unboxed and widened to the float setRating takes, so 3 becomes 3.0f.
      ratingBar.setRating(info.rating);
      ratingBar.setVisibility(View.VISIBLE);
    }
    // The name is set every time, even to null, so a recycled view never keeps another image's
    // name.
    nameView.setText(info.fileName);
    // Grid cells pass a null info view, so only list items get the extra text.
    if (infoTextView != null) {
      infoTextView.setText(info.infoText);
    }
  }
}
